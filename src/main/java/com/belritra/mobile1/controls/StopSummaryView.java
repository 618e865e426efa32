/*
 * Renders one stop as a card inside this FrameLayout. XML attributes read in the constructor
 * choose the layout and which parts are shown, and then setModel fills the inflated views from a
 * StopViewModel. The standard layout gets the sequence, contact, service window, type, address,
 * status badge and ETA. The custom layout instead gets the sequence, reference, piece count and
 * counterpart names. Icons, navigation and the ETA pencil register click handlers that all go
 * through onItemTapped, which reports the stop key saved by setModel and the tapped item kind to
 * the listener given to setOnItemTapListener.
 */
package com.belritra.mobile1.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.adapters.model.StopViewModel;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.EtaCurrentStatus;

@SuppressWarnings("UnusedDeclaration")
public class StopSummaryView extends FrameLayout {
    /**
     * Display switches are read once from XML in setAttributes and never changed afterwards; each
     * defaults to true except canNavigate and showSequenceNumber.
     */
    private boolean showStopType;
    private boolean showAddress;
    private boolean showStatusIndicator;
    private boolean showEta;
    private boolean showServiceWindow;
    /**
     * Key of the bound stop, set at the start of setModel and passed to the listener with every
     * tap.
     */
    private long stopPKey;
    private IStopItemTapListener listener;
    private boolean canNavigate;
    private boolean showIcons;
    private boolean showSequenceNumber;
    private boolean canEditEta;

    /**
     * Integer attribute compared against viewType ordinals: 1 selects card_stop_mini, while 0 (the
     * default) or any other value selects card_stop.
     */
    private int stopCardType;
    /**
     * Header cards get solid colour status backgrounds; non-header cards get drawable backgrounds
     * and a resized status container.
     */
    private boolean isHeaderCard;

    /**
     * Only the ordinals are used, so reordering these constants changes which layout an existing
     * attribute value picks.
     */
    private enum viewType {
        stop_card_standard,
        stop_card_custom
    }

    public void setOnItemTapListener(IStopItemTapListener listener) {
        this.listener = listener;
    }

    public StopSummaryView(Context context) {
        this(context, null);
    }

    /**
     * Attributes must be read before inflating, because the layout choice depends on stopCardType;
     * the layout is attached directly to this view.
     */
    public StopSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(context, attrs);
        if(isCustomView()) {
            LayoutInflater.from(context).inflate(R.layout.card_stop_mini, this, true);
        } else {
            LayoutInflater.from(context).inflate(R.layout.card_stop, this, true);
        }
    }

    private boolean isCustomView() {
        return stopCardType == viewType.stop_card_custom.ordinal();
    }

    private void setAttributes(Context context, AttributeSet attrs) {
        // Values are read by index into the StopSummaryView styleable array, not by name, so each
        // index must match that attribute's position in the styleable; recycle must come after the
        // last read.
        TypedArray props = context.obtainStyledAttributes(attrs, R.styleable.StopSummaryView);
        showStopType = props.getBoolean(0, true);
        showAddress = props.getBoolean(1, true);
        showStatusIndicator = props.getBoolean(2, true);
        showEta = props.getBoolean(3, true);
        showServiceWindow = props.getBoolean(4, true);
        canNavigate = props.getBoolean(8, false);
        showIcons = props.getBoolean(6, true);
        showSequenceNumber = props.getBoolean(7, false);
        canEditEta = props.getBoolean(5, true);

        stopCardType = props.getInteger(9,0);
        isHeaderCard = props.getBoolean(10, true);
        props.recycle();
    }

    public void setModel(final StopViewModel model) {
        // Stored first so the click handlers created below report this stop.
        this.stopPKey = model.pKey;

        ((TextView) findViewById(R.id.shipmentNumber)).setText(model.shipmentNumber);
        ((TextView) findViewById(R.id.shipmentStatus)).setText(model.shipmentStatus);
        // The four icons are bound for both layouts, so both layouts must contain these view ids
        // or the lookups below return null.
        setPreCallIcon(model);
        setExceptionsIcon(model);
        setCallingWindowIcon(model);
        setAmountToCollectIcon(model);

        TextView stopSequenceView = (TextView)findViewById(R.id.stopSequence);
        TextView contactNameView = (TextView)findViewById(R.id.contactName);

        if (isCustomView()) {
            // For a non-pickup with sequence 3 this gives "Stop 3"; a pickup gives "D Stop 3", or
            // empty text when the sequence is -1, since the format string is then empty and the
            // argument is ignored.
            stopSequenceView.setText(String.format(model.isPickup ?
                            (model.displaySequenceNumber == -1? "" : "D Stop %d") :
                            "Stop %d", model.displaySequenceNumber)
            );
            ((TextView)findViewById(R.id.contactNameLabel)).setText(model.isPickup ? R.string.shipment_stop_details_consignee :
                    R.string.combined_stop_details_shipper);
            ((TextView)findViewById(R.id.reference)).setText(model.customerReference);
            ((TextView)findViewById(R.id.pieceCount)).setText(
                    String.format(Utility.getResourceString(R.string.stop_summary_pieces),model.pieceCount));
            contactNameView.setText(model.otherContactName);
            setToName(model);
        } else {
            // The standard text puts the number on its own line, for example "Stop\n3", and is
            // empty whenever showSequenceNumber is false, whatever the model holds.
            stopSequenceView.setText(!showSequenceNumber ? "" :
                    String.format(
                            model.isPickup ?
                             model.displaySequenceNumber == -1? "" : "D Stop\n%d"
                            : "Stop\n%d", model.displaySequenceNumber));
            contactNameView.setText(model.contactName);
            setServiceWindow(model);
            setStopType(model);
            setAddress(model);
            setStatusIndicator(model);
            setEta(model);
        }
        // Only non-header cards resize the status container.
        if (isHeaderCard == false) setStatusIndicatorBottomMargin();
    }

    private void setToName(StopViewModel model) {
        // When grouped stops share one address name, the row is hidden instead of repeating that
        // name.
        if(model.hasSameStopAddressNameForGroupStops) {
           ((TableRow)findViewById(R.id.stopAddressNameRow)).setVisibility(GONE);
        } else {
            ((TableRow)findViewById(R.id.stopAddressNameRow)).setVisibility(VISIBLE);
            ((TextView)findViewById(R.id.stopAddressName)).setText(model.subAddress);
            ((TextView)findViewById(R.id.stopAddressNameLabel)).setText(model.isPickup ?
                    R.string.combined_stop_details_shipper : R.string.shipment_stop_details_consignee);
        }
    }

    private void setServiceWindow(StopViewModel model) {
        TextView serviceWindow = (TextView) findViewById(R.id.serviceWindow);
        // Hidden when switched off, when there is no formatted window, or once the stop is
        // complete.
        if(!showServiceWindow || Utility.isNullOrEmpty(model.formattedServiceWindow) || model.isComplete) {
            serviceWindow.setVisibility(GONE);
        } else {
            serviceWindow.setVisibility(VISIBLE);
            serviceWindow.setText(model.formattedServiceWindow);
        }
    }

    private void setStatusIndicator(StopViewModel model) {
        View statusIndicator = findViewById(R.id.stop_status_container);
        TextView stotStatusView = (TextView)findViewById(R.id.stop_status);
        // Pending hides the badge, Arrived shows orange "In Progress", and every other status,
        // Attempted included, shows green "Completed".
        if (!showStatusIndicator || model.status == StopStatus.Pending) {
            statusIndicator.setVisibility(GONE);
        } else if (model.status == StopStatus.Arrived) {
            statusIndicator.setVisibility(VISIBLE);
            if (isHeaderCard) statusIndicator.setBackgroundResource(R.color.xpo_orange);
            else statusIndicator.setBackgroundResource(R.drawable.orange_status_background);
            stotStatusView.setText("In Progress");
        } else {
            statusIndicator.setVisibility(VISIBLE);
            if (isHeaderCard) statusIndicator.setBackgroundResource(R.color.xpo_green);
            else statusIndicator.setBackgroundResource(R.drawable.green_status_background);
            stotStatusView.setText("Completed");
        }
    }

    private void setAddress(StopViewModel model) {
        TextView address = (TextView)findViewById(R.id.address);
        LinearLayout navigation = (LinearLayout) findViewById(R.id.navigation_icon);
        // When the address is hidden, the navigation icon's visibility and click handler are left
        // as an earlier bind set them.
        if (!showAddress) {
            address.setVisibility(GONE);
        } else {
            address.setVisibility(VISIBLE);
            address.setText(model.formattedAddress);
            if (!canNavigate) {
                navigation.setVisibility(GONE);
            } else {
                navigation.setVisibility(VISIBLE);
                navigation.setBackgroundResource(R.drawable.tap_highlighter);
                navigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemTapped(IStopItemTapListener.StopItemType.navigate);
                    }
                });
            }
        }
    }

    private void setStopType(StopViewModel model) {
        TextView stopType = (TextView) findViewById(R.id.stopType);
        if (!showStopType) {
            stopType.setVisibility(GONE);
        } else {
            stopType.setVisibility(VISIBLE);
            stopType.setText(model.type);
        }
    }


    private void setCallingWindowIcon(final StopViewModel model) {
        final View icon = findViewById(R.id.withinCallingWindow);
        // The calling-window icon also disappears once a pre-call has been initiated.
        if (!showIcons || !model.isEtaWithinCallingWindow || model.isPreCallInitiated) {
            icon.setVisibility(GONE);
        } else {
            icon.setVisibility(VISIBLE);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemTapped(IStopItemTapListener.StopItemType.callingWindow);
                }
            });
        }
    }

    private void setExceptionsIcon(final StopViewModel model) {
        final View icon = findViewById(R.id.hasExceptions);
        if (!showIcons || !model.hasExceptions) {
            icon.setVisibility(GONE);
        } else {
            icon.setVisibility(VISIBLE);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemTapped(IStopItemTapListener.StopItemType.exceptions);
                }
            });
        }
    }

    private void setAmountToCollectIcon(final StopViewModel model) {
        final View icon = findViewById(R.id.hasAmountToCollect);
        if (!showIcons || !model.hasAmountToCollect) {
            icon.setVisibility(GONE);
        } else {
            icon.setVisibility(VISIBLE);
            icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemTapped(IStopItemTapListener.StopItemType.amountToCollect);
                }
            });
        }
    }

    private void setPreCallIcon(final StopViewModel model) {
        ImageView preCallStatusIcon = (ImageView) findViewById(R.id.preCallStatus);
        if (!showIcons || !model.preCallDone) {
            preCallStatusIcon.setVisibility(GONE);
        } else {
            preCallStatusIcon.setVisibility(VISIBLE);
            // The image comes from the model, so the pre-call icon can differ per stop.
            preCallStatusIcon.setImageResource(model.preCallIcon);
            preCallStatusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemTapped(IStopItemTapListener.StopItemType.preCall);
                }
            });
        }
    }

    private void setEta(StopViewModel model) {
        TextView eta = (TextView) findViewById(R.id.eta);
        TextView etaReason = (TextView) findViewById(R.id.eta_reason);
        // Clearing the ETA click handler and hiding the pencil first means a rebind never keeps
        // the previous model's edit handlers; only the editable branch below restores them.
        eta.setOnClickListener(null);
        View pencilView = findViewById(R.id.pencil);
        pencilView.setVisibility(GONE);
        // Attempt states win over everything else and show even when showEta is false or the stop
        // is complete; Attempted is checked first, so a stop that is also attemptFailed shows
        // attempt_triggered.
        if (model.status == StopStatus.Attempted) {
            setAttemptStatus(eta, etaReason, R.string.attempt_triggered);
        } else if (model.attemptFailed) {
            setAttemptStatus(eta, etaReason, R.string.attempt_failed);
        } else if (!showEta || model.isComplete) {
            // INVISIBLE rather than GONE keeps the ETA's space in the layout.
            eta.setVisibility(INVISIBLE);
            etaReason.setVisibility(INVISIBLE);
        } else {
            eta.setVisibility(VISIBLE);
            eta.setText(String.format(Utility.getResourceString(R.string.stop_summary_eta), model.formattedEta));
            // Backgrounds are reset to transparent because an earlier bind may have left a red
            // highlighter from setAttemptStatus.
            eta.setBackgroundResource(R.color.transparent);

            etaReason.setVisibility(VISIBLE);
            etaReason.setText("");
            etaReason.setBackgroundResource(R.color.transparent);

            // Highlighting and editing are offered only when the model allows ETA updates; the
            // pencil also needs canEditEta, and the pencil and ETA text then share one handler.
            if(model.canUpdateEta) {
                setEtaStatus(eta, etaReason, model);
                if (canEditEta) {
                    pencilView.setVisibility(VISIBLE);
                    View.OnClickListener etaUpdateClick = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onItemTapped(IStopItemTapListener.StopItemType.updateEta);
                        }
                    };
                    pencilView.setOnClickListener(etaUpdateClick);
                    eta.setOnClickListener(etaUpdateClick);
                }
            }
        }
    }

    /**
     * Shows the attempt text on a red highlighter and hides the reason line.
     */
    private void setAttemptStatus(TextView eta, TextView etaReason, int attempt_status) {
        eta.setVisibility(VISIBLE);
        eta.setText(Utility.getResourceString(attempt_status));
        setEtaView(eta, R.drawable.eta_red_highlighter);
        etaReason.setVisibility(INVISIBLE);
    }

    private void setEtaStatus(TextView etaView, TextView etaReason, StopViewModel model) {
        etaView.setBackgroundResource(R.color.transparent);
        etaReason.setBackgroundResource(R.color.transparent);
        // Without an ETA nothing is highlighted. A known service window that the time falls
        // outside wins over the timing status; otherwise InFuture stays plain, ThirtyMinutesAhead
        // turns yellow with the approaching reason, and InPast turns red with the past reason. Any
        // other value keeps the transparent backgrounds set above.
        if (model.hasEta){
            if (model.hasServiceWindow && !model.isTimeWithinServiceWindow) {
                setOutsideServiceWindowAsReason(etaReason, etaView);
            }else {
                EtaCurrentStatus etaStatus = model.getCurrentEtaStatus();
                switch (etaStatus) {
                    case InFuture:
                        etaView.setBackgroundResource(R.color.transparent);
                        break;
                    case ThirtyMinutesAhead:
                        setEtaView(etaView, R.drawable.eta_yellow_highlighter);
                        setApproachingArrivalTimeAsReason(etaReason);
                        break;
                    case InPast:
                        setEtaView(etaView, R.drawable.eta_red_highlighter);
                        setPastArrivalTimeAsReason(etaReason, model);
                        break;
                }
            }
        }
    }

    private void setPastArrivalTimeAsReason(TextView etaReason,final StopViewModel model) {
        setEtaReason(etaReason, Utility.getResourceString(R.string.past_arrival_time), R.drawable.eta_red_highlighter);
    }

    private void setApproachingArrivalTimeAsReason(TextView etaReason) {
        setEtaReason(etaReason, Utility.getResourceString(R.string.approaching_arrival_time), R.drawable.eta_yellow_highlighter);
    }

    private void setOutsideServiceWindowAsReason(TextView etaReason, TextView etaView) {
        setEtaView(etaView, R.drawable.eta_red_highlighter);
        setEtaReason(etaReason, Utility.getResourceString(R.string.outside_service_window), R.drawable.eta_red_highlighter);
    }

    /**
     * Sets black text along with the given highlighter background, for both the ETA and reason
     * views.
     */
    private void setEtaView(TextView view, int highlighter) {
        view.setTextColor(getResources().getColor(R.color.xpo_black));
        view.setBackgroundResource(highlighter);
    }

    private void setEtaReason(TextView view, String text, int highlighter) {
        view.setText(text);
        view.setTextColor(getResources().getColor(R.color.xpo_black));
        view.setBackgroundResource(highlighter);
    }

    private void onItemTapped(IStopItemTapListener.StopItemType itemType) {
        // Taps made before a listener is set are ignored.
        if(listener != null)
            listener.onItemTapped(stopPKey, itemType);
    }

    /**
     * Replaces the container's layout params outright, so any width, height or margins from the
     * XML are overwritten; nothing happens when the inflated layout has no stop_status_container.
     */
    public void setStatusIndicatorBottomMargin() {
        // The container is 20dp wide with a 2dp bottom margin, each converted from dp to pixels
        // before truncating to int.
        int statusIndicatorWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
        // For example, at a display density of 2.0 the width becomes 40 px and the margin 4 px; at
        // 1.5 they become 30 and 3.
        int statusIndicatorBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getContext().getResources().getDisplayMetrics());
        // The height matches the parent, and only the bottom margin is non-zero.
        LinearLayout.LayoutParams statusIndicatorLayoutParams = new LinearLayout.LayoutParams(statusIndicatorWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        statusIndicatorLayoutParams.setMargins(0, 0, 0, statusIndicatorBottomMargin);
        View statusIndicator = findViewById(R.id.stop_status_container);
        if (statusIndicator != null)
            statusIndicator.setLayoutParams(statusIndicatorLayoutParams);
    }

    /**
     * Callback for taps on a card; each StopItemType names the part that was tapped, and it is
     * reported together with the bound stop key.
     */
    public interface IStopItemTapListener {
		public enum StopItemType {
			exceptions,
			preCall,
			callingWindow,
			updateEta,
            navigate,
            amountToCollect
		}

		public void onItemTapped(long stopPKey, IStopItemTapListener.StopItemType itemType);
    }
}
