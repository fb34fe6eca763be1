/*
 * Shows a dialog whose view is built in code: a title, an HTML description with tappable links,
 * and a right-aligned cancel and subscribe button pair. The phone, email and colour are read from
 * the arguments in onViewCreated, before any text is set, so they must be in the arguments bundle
 * before the dialog is shown. Both buttons share one click handler that tells them apart by view
 * id. Subclasses change the title, subtitle or subscribe action by overriding the protected hooks.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.utils.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells the user that a subscription is needed, with the contact to get one; subclasses say what "subscribe" opens.
 * Arguments: "phone", "email", "primaryColor".
 */
public abstract class AbstractSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {
    private String phone;
    private String email;
    /**
     * Text colour for both buttons. It is 0 when the bundle has no "primaryColor", because getInt
     * returns 0 for a missing key.
     */
    private int primaryColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No framework title, because the view carries its own title text.
        setStyle(STYLE_NO_TITLE, R.style.CustomTheme_Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // 16 dp in pixels, used as padding around the whole layout and above and below the
        // description; for example 32 px at density 2.
        int padding = dp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(context);
        // The views get resource ids so onViewCreated and onClick can find and tell them apart.
        title.setId(R.id.sub_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        layout.addView(title);

        TextView description = new TextView(context);
        description.setId(R.id.sub_description);
        description.setPadding(0, padding, 0, padding);
        layout.addView(description);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        // END gravity pushes the buttons to the trailing edge. Cancel is added first, so the
        // subscribe button sits at the very end.
        buttons.setGravity(Gravity.END);
        Button cancel = new Button(context);
        cancel.setId(R.id.sub_btn_cancel);
        buttons.addView(cancel);
        Button ok = new Button(context);
        ok.setId(R.id.sub_btn_ok);
        buttons.addView(ok);
        layout.addView(buttons);
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This must run before getSubtitle, which reads the phone and email stored here.
        initControlIdFromBundle(getArguments());

        ((TextView) view.findViewById(R.id.sub_title)).setText(getTitle());
        TextView description = (TextView) view.findViewById(R.id.sub_description);
        // Html.fromHtml turns the tel: and mailto: anchors into link spans, and LinkMovementMethod
        // makes them react to taps.
        description.setText(Html.fromHtml(getSubtitle()));
        description.setMovementMethod(LinkMovementMethod.getInstance());

        Button ok = (Button) view.findViewById(R.id.sub_btn_ok);
        ok.setText(Utils.getLocalString("inAppPurchaseSubscribeButton", "Subscribe"));
        ok.setTextColor(primaryColor);
        ok.setOnClickListener(this);

        Button cancel = (Button) view.findViewById(R.id.sub_btn_cancel);
        cancel.setText(Utils.getLocalString("inAppPurchaseOkButton", "No thanks"));
        cancel.setTextColor(primaryColor);
        cancel.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any click other than the subscribe button, which means cancel, just closes the dialog.
        if (view.getId() == R.id.sub_btn_ok) {
            openSubscriptions();
        } else {
            dismiss();
        }
    }

    /** What the subscribe button opens; by default nothing more than closing the dialog. */
    protected void openSubscriptions() {
        dismiss();
    }

    protected String getTitle() {
        return Utils.getLocalString("inAppPurchaseTitle", "Your App trial is over");
    }

    /** The contact to get a subscription from, as HTML links. */
    protected String getSubtitle() {
        StringBuilder text = new StringBuilder(Utils.getLocalString("inAppPurchaseContactSubtitle",
                "To continue using the app, please contact us:"));
        // Blank or missing values add no line. For example, a phone of 123 adds <br/><a
        // href="tel:123">123</a> after the intro text.
        if (StringUtils.isNotBlank(phone)) {
            text.append("<br/><a href=\"tel:").append(phone).append("\">").append(phone).append("</a>");
        }
        if (StringUtils.isNotBlank(email)) {
            text.append("<br/><a href=\"mailto:").append(email).append("\">").append(email).append("</a>");
        }
        return text.toString();
    }

    protected void initControlIdFromBundle(Bundle bundle) {
        // getString returns null for a missing key, and getSubtitle then leaves that link out.
        phone = bundle.getString("phone");
        email = bundle.getString("email");
        primaryColor = bundle.getInt("primaryColor");
    }

    /** The background of a subscription choice: a rounded card outlined in the colour. */
    protected static Drawable createDrawable(int color) {
        // A white fill with a 12 px corner radius and a 3 px outline in the colour. These sizes
        // are raw pixels, not dp.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFFFFFFF);
        drawable.setCornerRadius(12);
        drawable.setStroke(3, color);
        return drawable;
    }

    private static int dp(Context context, int value) {
        // The cast to int drops the fractional pixel.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, context.getResources().getDisplayMetrics());
    }
}
