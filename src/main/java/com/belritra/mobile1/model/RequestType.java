/*
 * Request kinds covering stop events, item and pallet updates, images and signatures, checklists,
 * location, profile, feedback and Gcm.
 */
package com.belritra.mobile1.model;

/**
 * The constants carry no explicit codes, so each ordinal follows declaration order. Inserting or
 * reordering constants changes the ordinal() of every constant after that point.
 */
public enum RequestType {
    StopException,
    StopStatus,
    StopEtaPreCall,
    RejectedShipmentItems,
    UpdateItemTrackingNumbers,
    StopEtaUpdate,
    Note,
    ContractorSignature,
    StopArrive,
    StopComplete,
    StopAttempt,
    StopGeofenceTransition,
    ShipmentItemConditions,
    StopExceptionImage,
    ShipmentItemConditionImage,
    CustomerSignatureImage,
    CreatePallet,
    UnpackPallet,
    ContractorChecklistItem,
    CustomerChecklistItem,
    ContractorChecklistSignatureImage,
    ContractorChecklistImage,
    ServiceChecklistItem,
    ShipmentPhoto,
    Location,
    ShipmentItemDimensions,
    ServiceResponse,
    ItemScan,
    ContractorProfile,
    Feedback,
    FeedbackAttachments,
    Gcm,
    ItemStatus
}
