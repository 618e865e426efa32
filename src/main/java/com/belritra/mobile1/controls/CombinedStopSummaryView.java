/*
 * Renders a card summarizing a combined stop: stop type, order count, address, contact, service
 * window, ETA, a status strip and optional icons. Taps on the card open the ETA update,
 * exceptions, help and map screens. XML attributes read once in the constructor switch each
 * section on or off, and setStop or setData then fills the inflated layout. Each section's setter
 * both shows and hides its views and first resets padding, listeners and backgrounds, so the same
 * view can be bound again to another stop. Callers should use setData when navigation is enabled,
 * because the map tap reads the activity stored there.
 */
package com.belritra.mobile1.controls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belritra.mobile1.R;
import com.belritra.mobile1.activities.BaseActivity;
import com.belritra.mobile1.activities.StopExceptionsActivity;
import com.belritra.mobile1.activities.UpdateEtaActivity;
import com.belritra.mobile1.adapters.HelpItemAdapter;
import com.belritra.mobile1.framework.Analytic;
import com.belritra.mobile1.framework.AndroidUtils;
import com.belritra.mobile1.framework.Utility;
import com.belritra.mobile1.model.CombinedStop;
import com.belritra.mobile1.model.StopStatus;
import com.belritra.mobile1.model.data.Address;
import com.belritra.mobile1.model.data.EtaCurrentStatus;

public class CombinedStopSummaryView extends LinearLayout {
    /**
     * Activity handed to setData; it is read only when the navigation icon is tapped, so the tap
     * uses the one from the most recent setData call.
     */
    private Activity activityContext;
    private boolean canEditEta;
    private boolean canNavigate;
    private boolean showEta;
    private boolean showIcon;
    private boolean showServiceWindow;
    private boolean showStatusIndicator;
    /**
     * Defaults to true when the attribute is absent; header cards use flat status colors and skip
     * the bottom-margin layout change.
     */
    private boolean isHeaderCard;
    /**
     * Left, top, right and bottom padding of the address view as inflated, kept so setIcons can
     * undo reduceAddressMargin when the card is bound again.
     */
    private int[] addressPadding;

    public CombinedStopSummaryView(Context context) {
        this(context, null);
    }

    public CombinedStopSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates into this layout with attach set to true, so findViewById on this view reaches
        // the card's children; the padding must be read after this and before any binding changes
        // it.
        LayoutInflater.from(context).inflate(R.layout.card_combined_stop, this, true);
        View addressView = findViewById(R.id.address);
        addressPadding = new int[]{addressView.getPaddingLeft(), addressView.getPaddingTop(), addressView.getPaddingRight(), addressView.getPaddingBottom()};
        setAttributes(context, attrs);
    }

    /**
     * Fills every section from the stop, and each helper hides what does not apply, so a reused
     * card shows nothing left over from a previous stop. The title gets the stop's order count,
     * for example 3 stops formatted into the orders string.
     */
    public void setStop(final CombinedStop stop) {

        Address address = stop.getAddress();
        ((TextView) findViewById(R.id.stopType)).setText(stop.getStopType());
        ((TextView) findViewById(R.id.title)).setText(String.format(Utility.getResourceString(R.string.combined_stop_summary_orders), stop.getStops().size()));
        ((TextView) findViewById(R.id.address)).setText(address == null ? "<<error>>" : address.getFormattedAddress());
        ((TextView) findViewById(R.id.contactName)).setText(stop.getContactName());

        setServiceWindow(stop);
        setCombinedStopEta(stop);

        setStopStatusIndicator(stop.getStatus());
        // setIcons restores the address padding before any icon may shrink it.
        setIcons(stop);

    // Non-header cards get a fixed-width strip with a bottom margin; header cards keep the
    // layout's own params.
    if(!isHeaderCard)
    {
        setStatusIndicatorBottomMargin();
    }

    }

    private void setServiceWindow(CombinedStop stop) {
        // Set Service Window
        TextView serviceWindow = (TextView) findViewById(R.id.serviceWindow);
        String formattedServiceWindow = stop.getFormattedServiceWindow();
        // The window shows only when enabled, non-empty and the stop is not complete; GONE also
        // removes its space.
        if (showServiceWindow && !Utility.isNullOrEmpty(formattedServiceWindow) && !stop.isComplete()) {
            serviceWindow.setVisibility(View.VISIBLE);
            serviceWindow.setText(formattedServiceWindow);
        } else {
            serviceWindow.setVisibility(View.GONE);
        }
    }

    private void setIcons(CombinedStop stop) {
        // Restore the original padding first. Each icon that becomes visible then calls
        // reduceAddressMargin, so the padding stays reduced only while at least one of the
        // precall, calling-window or exceptions icons is shown.
        findViewById(R.id.address).setPadding(addressPadding[0], addressPadding[1], addressPadding[2], addressPadding[3]);
        setPrecallStatusIcon(stop);
        setWithinCallingWindow(stop);
        setCombinedStopExceptionsIcon(stop);
        setNavigationIcon(stop);
    }

    private void setWithinCallingWindow(CombinedStop stop) {
        final ImageView withInCallingWindow = (ImageView) findViewById(R.id.withinCallingWindow);
        // Shown only while the ETA is inside the calling window and no precall has been started
        // yet.
        if (showIcon && stop.isEtaWithinCallingWindow() && !stop.isPreCallInitiated()) {
            reduceAddressMargin();
            withInCallingWindow.setVisibility(View.VISIBLE);
            withInCallingWindow.setImageResource(R.drawable.precallcallingwindow);
        } else {
            withInCallingWindow.setVisibility(View.GONE);
        }
    }

    private void setPrecallStatusIcon(CombinedStop stop) {
        final ImageView preCallStatusIcon = (ImageView) findViewById(R.id.preCallStatus);
        // The icon image comes from the stop; tapping it opens a help dialog listing
        // HelpItemAdapter entries, with only an OK button.
        if (showIcon && stop.getPreCallDone()) {
            reduceAddressMargin();

            preCallStatusIcon.setVisibility(View.VISIBLE);
            preCallStatusIcon.setImageResource(stop.getPreCallIcon());
            preCallStatusIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    new EtrackAlertDialogBuilder(getContext())
                            .setTitle("Help")
                            .setPositiveButton(R.string.ok_button_text, null)
                            .setAdapter(new HelpItemAdapter(), null)
                            .show();
                }
            });
        } else {
            preCallStatusIcon.setVisibility(View.GONE);
        }
    }

    private void setStopStatusIndicator(StopStatus status) {
        View statusIndicator = findViewById(R.id.stop_status_container);
        TextView stotStatusView = (TextView) findViewById(R.id.stop_status);
        // Pending, or a disabled indicator, hides the strip. Arrived shows an orange In Progress
        // strip, and every other status shows a green Completed strip. Header cards use a plain
        // color, other cards a drawable background.
        if (status != StopStatus.Pending && showStatusIndicator) {

            if (status == StopStatus.Arrived) {
                statusIndicator.setVisibility(View.VISIBLE);

                if(isHeaderCard)
                {
                    statusIndicator.setBackgroundResource(R.color.xpo_orange);
                }
                else
                {
                    statusIndicator.setBackgroundResource(R.drawable.orange_status_background);
                }
                stotStatusView.setText("In Progress");
            }
            else
            {
                statusIndicator.setVisibility(View.VISIBLE);

                if(isHeaderCard)
                {
                    statusIndicator.setBackgroundResource(R.color.xpo_green);
                }
                else
                {
                    statusIndicator.setBackgroundResource(R.drawable.green_status_background);
                }
                stotStatusView.setText("Completed");
            }

        } else {
            statusIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the StopSummaryView styleable by index. Absent attributes give a visible status, ETA,
     * service window and icons, no ETA editing, no navigation, and a header card. recycle releases
     * the TypedArray and must follow the last read.
     */
    private void setAttributes(Context context, AttributeSet attrs) {
        TypedArray props = context.obtainStyledAttributes(attrs, R.styleable.StopSummaryView);
        showStatusIndicator = props.getBoolean(2, true);
        showEta = props.getBoolean(3, true);
        showServiceWindow = props.getBoolean(4, true);
        showIcon = props.getBoolean(6, true);
        canEditEta = props.getBoolean(5, false);
        canNavigate = props.getBoolean(8, false);
        isHeaderCard = props.getBoolean(10, true);
        props.recycle();
    }

    private void setCombinedStopExceptionsIcon(final CombinedStop stop) {
        View hasExceptions = findViewById(R.id.hasExceptions);
        // The context is captured when the card is bound; a tap opens StopExceptionsActivity with
        // the stop's details added to the intent.
        if (showIcon && stop.hasExceptions()) {
            final Context context = getContext();

            reduceAddressMargin();
            hasExceptions.setVisibility(View.VISIBLE);
            hasExceptions.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(context, StopExceptionsActivity.class);
                    intent = BaseActivity.addStopInformationToIntent(intent, stop);
                    context.startActivity(intent);
                }
            });
        } else {
            hasExceptions.setVisibility(View.GONE);
        }
    }

    private void setNavigationIcon(final CombinedStop stop) {
        LinearLayout navigation = (LinearLayout)findViewById(R.id.navigation_icon);
        // With navigation allowed, the layout gets a tap highlight and opens the stop's address on
        // a map through the activity from setData.
        if (canNavigate == false) {
            navigation.setVisibility(View.GONE);
        } else {
            navigation.setBackgroundResource(R.drawable.tap_highlighter);
            navigation.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AndroidUtils.showOnMap(activityContext, stop.getAddress());
                }
            });
        }
    }



    /**
     * Drops the left, top and right padding and keeps 10 pixels at the bottom; calling it several
     * times gives the same result.
     */
    private void reduceAddressMargin() {
        findViewById(R.id.address).setPadding(0, 0, 0, 10);
    }

    /**
     * The pencil and tap handler are cleared first, so a reused card does not keep editing from a
     * previous stop. The checks run in order: a triggered attempt, then a failed attempt, then the
     * ETA, and the first that applies wins.
     */
    private void setCombinedStopEta(final CombinedStop stop) {
        TextView eta = (TextView) findViewById(R.id.eta);
        TextView etaReason = (TextView) findViewById(R.id.eta_reason);
        View pencilView = findViewById(R.id.pencil);
        pencilView.setVisibility(View.GONE);
        eta.setOnClickListener(null);

        if (stop.isAttempted()) {
            setAttemptStatus(eta, etaReason, R.string.attempt_triggered);
        } else if (stop.hasAttemptFailed()) {
            setAttemptStatus(eta, etaReason, R.string.attempt_failed);
        } else  if (showEta && (stop.getEta() != null || stop.canUpdateETA()) && !stop.isComplete()) {
            eta.setVisibility(View.VISIBLE);
            eta.setText(String.format(Utility.getResourceString(R.string.stop_summary_eta), stop.formattedEta()));
            eta.setBackgroundResource(R.color.transparent);

            etaReason.setVisibility(View.VISIBLE);
            etaReason.setText("");
            etaReason.setBackgroundResource(R.color.transparent);


            // Highlighting and the edit pencil apply only when the stop's ETA can be updated; when
            // editing is allowed, both the ETA text and the pencil open the update flow.
            if (stop.canUpdateETA()) {
                setEtaStatus(eta, etaReason, stop);
                if (canEditEta) {
                    pencilView.setVisibility(View.VISIBLE);
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleUpdateEta(v.getContext(), stop);
                        }
                    };
                    eta.setOnClickListener(onClickListener);
                    pencilView.setOnClickListener(onClickListener);
                }
            }
        } else {
            // INVISIBLE keeps the row's space in the layout, unlike the GONE used for the service
            // window.
            eta.setVisibility(View.INVISIBLE);
            etaReason.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the attempt message on a red highlight and hides the reason text.
     */
    private void setAttemptStatus(TextView eta, TextView etaReason, int attempt_status) {
        eta.setVisibility(View.VISIBLE);
        eta.setText(String.format(Utility.getResourceString(attempt_status)));
        setEtaView(eta, R.drawable.eta_red_highlighter);
        etaReason.setVisibility(View.INVISIBLE);
    }

    /**
     * Backgrounds are cleared first and colored only when the stop has an ETA. An ETA outside an
     * existing service window takes priority over the time-based status and gets red with the
     * outside-window reason. Otherwise ThirtyMinutesAhead gives yellow with the approaching text,
     * InPast gives red with the past text, and InFuture stays clear.
     */
    private void setEtaStatus(TextView etaView, TextView etaReason, CombinedStop stop) {
        etaView.setBackgroundResource(R.color.transparent);
        etaReason.setBackgroundResource(R.color.transparent);

        if (stop.hasEta()) {
            if (stop.hasServiceWindow() && !stop.isTimeWithinServiceWindow(stop.getEta())) {
                setOutsideServiceWindowAsReason(etaView, etaReason, stop);
            } else {
                EtaCurrentStatus etaStatus = stop.getCurrentEtaStatus();
                switch (etaStatus) {
                    case InFuture: etaView.setBackgroundResource(R.color.transparent);
                        break;
                    case ThirtyMinutesAhead:
                        setEtaView(etaView, R.drawable.eta_yellow_highlighter);
                        setApproachingArrivalTimeAsReason(etaReason);
                        break;
                    case InPast:
                        setEtaView(etaView, R.drawable.eta_red_highlighter);
                        setPastArrivalTimeAsReason(etaReason);
                        break;
                }
            }
        }
    }

    private void setApproachingArrivalTimeAsReason(TextView etaReason) {
        setEtaReason(etaReason, Utility.getResourceString(R.string.approaching_arrival_time), R.drawable.eta_yellow_highlighter);
    }

    private void setPastArrivalTimeAsReason(TextView etaReason) {
        setEtaReason(etaReason, Utility.getResourceString(R.string.past_arrival_time), R.drawable.eta_red_highlighter);
    }

    private void setOutsideServiceWindowAsReason(TextView etaView, TextView etaReason, CombinedStop stop) {
        setEtaView(etaView, R.drawable.eta_red_highlighter);
        setEtaReason(etaReason, Utility.getResourceString(R.string.outside_service_window), R.drawable.eta_red_highlighter);
    }

    /**
     * Sets black text together with the highlight so the text reads on the colored background.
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

    /**
     * If no precall has started, the update screen opens at once. Otherwise the tap is logged and
     * a Yes/No dialog asks first, and only Yes opens the screen.
     */
    private void handleUpdateEta(final Context context, final CombinedStop stop) {
        if (stop.isPreCallInitiated() == false ) {
            showUpdateEtaScreen(context, stop);
        } else {
            Analytic.setData("Activity", "UpdateEtaAfterSuccessPrecall", "StopsActivity", null);
            new EtrackAlertDialogBuilder(context)
                    .setMessage(R.string.success_eta_already_made_message)
                    .setNeutralButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showUpdateEtaScreen(context, stop);
                        }
                    })
                    .show();
        }


    }

    /**
     * The stop is passed as group id and route key extras. FLAG_ACTIVITY_NEW_TASK allows starting
     * from the view's context even when that context is not an activity.
     */
    private void showUpdateEtaScreen(Context context, final CombinedStop stop) {
        Analytic.setData("Activity", "UpdateEtaFromStops", "StopsActivity", null);
        context.startActivity(new Intent(context, UpdateEtaActivity.class)
                .putExtra("GroupId", stop.getGroupId())
                .putExtra("routePKey", stop.getRoutePKey())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Binds first, then stores the activity; the map tap reads the field later, so it sees this
     * activity by the time of the click.
     */
    public void setData(CombinedStop combinedStop, Activity activity) {
        setStop(combinedStop);
        activityContext = activity;
    }

    /**
     * Replaces the strip's layout params with a 20 dp width, parent height and a 16 dp bottom
     * margin. At density 1.5 that is 30 pixels wide with a 24 pixel margin; at 2.625 the width of
     * 52.5 becomes 52 and the margin is 42.
     */
    public void setStatusIndicatorBottomMargin() {
        getContext().getResources();
        // Width and margin are converted from dp to pixels before truncating to int.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getContext().getResources().getDisplayMetrics());
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getContext().getResources().getDisplayMetrics());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        params.setMargins(0, 0, 0, bottomMargin);
        View statusIndicator = findViewById(R.id.stop_status_container);
        // The null check tolerates a layout without the strip.
        if(statusIndicator != null) {
            statusIndicator.setLayoutParams(params);
        }
    }
}
