/*
 * Presents a subscription offer as a dialog and turns the user's choice of plan into a purchase
 * request. newInstance packs contact details, a colour and up to two SkuDetails into the fragment
 * arguments. openSubscriptions hands those same arguments to the nested
 * IndividualSubscriptionsDialogFragment and closes the current dialog. The nested dialog reads the
 * arguments back when its view is created and shows one card per plan that is present. On a card
 * tap it posts a StartPurchaseEvent on the default EventBus and dismisses itself, so the keys
 * written by putControlIdToBundle and read by initControlIdFromBundle must stay in step.
 */
package com.solrafen.snappii.ui.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.snappii_corp.task_manager.R;
import com.solrafen.snappii.application.BusMessages;
import com.solrafen.snappii.iap.SkuDetails;
import com.solrafen.snappii.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class IapSubscriptionsDialogFragment extends AbstractSubscriptionsDialogFragment {
    public static final String    TAG = IapSubscriptionsDialogFragment.class.getSimpleName();

    /**
     * Builds the fragment with every value stored in its arguments Bundle rather than in fields,
     * so the values survive the system recreating the fragment; either SkuDetails may be null, and
     * the matching card is then hidden later.
     */
    @NonNull
    public static IapSubscriptionsDialogFragment newInstance(String phoneNumber, String emailAddress, @NonNull String controlId,
                                int primaryColor, SkuDetails monthlySub, SkuDetails annualSub) {
        Bundle bundle = new Bundle();
        bundle.putString( "phone", phoneNumber );
        bundle.putString( "email", emailAddress );
        bundle.putInt("primaryColor", primaryColor);
        // Reuses the nested class's writer so the controlId and plan keys match what
        // IndividualSubscriptionsDialogFragment reads in initControlIdFromBundle.
        IndividualSubscriptionsDialogFragment.putControlIdToBundle(controlId, monthlySub, annualSub, bundle);
        IapSubscriptionsDialogFragment fragment;
        fragment = new IapSubscriptionsDialogFragment();
        fragment.setArguments( bundle );
        return fragment;
    }

    /**
     * Passes this fragment's own arguments unchanged to the plan picker, so the picker sees the
     * phone, email, colour, controlId and both plans set in newInstance; this dialog then
     * dismisses itself so only the picker stays on screen.
     */
    @Override protected void openSubscriptions() {
        IapSubscriptionsDialogFragment.IndividualSubscriptionsDialogFragment dialog =
                new IapSubscriptionsDialogFragment.IndividualSubscriptionsDialogFragment();
        dialog.setArguments( getArguments() );
        dialog.show( getFragmentManager(), "IndividualSubscriptionsDialog" );
        dismiss();
    }

    /**
     * Plan picker; its four fields are empty until initControlIdFromBundle runs at the start of
     * onViewCreated, so nothing may read them earlier.
     */
    public static class IndividualSubscriptionsDialogFragment extends DialogFragment implements View.OnClickListener {

        private String      controlId;
        private int         primaryColor;
        private SkuDetails  monthlySub;
        private SkuDetails  annualSub;

        @Override public void onCreate(Bundle savedInstanceState) {
            super.onCreate( savedInstanceState );
            // Removes the title bar and applies the app dialog theme; setStyle has to run before
            // the dialog is created, which is why it sits in onCreate.
            setStyle( STYLE_NO_TITLE, R.style.CustomTheme_Dialog );
        }

        @Nullable @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                                     @Nullable Bundle savedInstanceState) {
            return inflater.inflate( R.layout.subscription_dialog_individual, container );
        }

        @Override public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated( view, savedInstanceState );

            initControlIdFromBundle( getArguments() );
            String subTitleString = Utils.getLocalString( "inAppPurchaseTitle", "Your App trial is over" );
            // The subtitle text is parsed as HTML and given LinkMovementMethod below so any links
            // inside it can be tapped.
            Spanned subDescriptionString = Html.fromHtml( Utils.getLocalString( "inAppPurchaseSubtitleIndividual",
                    "Choose the plan that meets your needs." ) );
            String cancelString = Utils.getLocalString( "inAppPurchaseOkButton", "No thanks" );

            TextView subTitle = (TextView) view.findViewById( R.id.sub_title );
            subTitle.setText( subTitleString );

            TextView subDescription = (TextView) view.findViewById( R.id.sub_description );
            subDescription.setText( subDescriptionString );
            subDescription.setMovementMethod( LinkMovementMethod.getInstance() );

            CardView subMonthlyCard = (CardView) view.findViewById( R.id.sub_monthly );
            // One drawable is built from the theme colour, and each card gets its own instance
            // through getConstantState().newDrawable(), so the two cards do not share a single
            // Drawable object.
            Drawable drawable = createDrawable( primaryColor );
            // A missing plan hides its card and leaves it without a click listener, so taps can
            // only reach buySubscription for a plan that exists.
            if ( monthlySub != null ) {
                String text = Utils.getLocalString( "inAppPurchaseMonthlySubscriptionText", "Monthly subscription" );
                String price = monthlySub.getPrice();
                subMonthlyCard.setBackground( drawable.getConstantState().newDrawable() );
                ((TextView) subMonthlyCard.findViewById( R.id.sub_item_title )).setText( text );
                ((TextView) subMonthlyCard.findViewById( R.id.sub_item_price )).setText( price );
                subMonthlyCard.setOnClickListener( this );
            } else {
                subMonthlyCard.setVisibility( View.GONE );
            }

            CardView subAnnualCard = (CardView) view.findViewById( R.id.sub_annual );
            if ( annualSub != null ) {
                String text = Utils.getLocalString( "inAppPurchaseAnnualSubscriptionText", "Annual subscription" );
                String price = annualSub.getPrice();
                subAnnualCard.setBackground( drawable.getConstantState().newDrawable() );
                ((TextView) subAnnualCard.findViewById( R.id.sub_item_title )).setText( text );
                ((TextView) subAnnualCard.findViewById( R.id.sub_item_price )).setText( price );
                subAnnualCard.setOnClickListener( this );
            } else {
                subAnnualCard.setVisibility( View.GONE );
            }

            AppCompatButton cancelBtn = (AppCompatButton) view.findViewById( R.id.sub_btn_cancel );
            cancelBtn.setText( cancelString );
            // The cancel button text uses the same primaryColor as the card backgrounds.
            cancelBtn.setTextColor( primaryColor );
            cancelBtn.setOnClickListener( this );
        }

        /**
         * Reads the keys written by putControlIdToBundle plus primaryColor from newInstance; a
         * plan key that was never set, or was put as null, comes back as null.
         */
        private void initControlIdFromBundle(Bundle bundle) {
            controlId = bundle.getString( "controlId" );
            primaryColor = bundle.getInt( "primaryColor" );
            annualSub = bundle.getParcelable( "annualSub" );
            monthlySub = bundle.getParcelable( "monthlySub" );
        }

        private static void putControlIdToBundle(String controlId, SkuDetails monthly, SkuDetails annually, Bundle bundle) {
            bundle.putString( "controlId", controlId );
            bundle.putParcelable( "monthlySub", monthly );
            bundle.putParcelable( "annualSub", annually );
        }

        /**
         * All three ids share this one listener: the monthly and annual cards start a purchase for
         * their plan, and cancel just closes the dialog.
         */
        @Override public void onClick(View view) {
            switch ( view.getId() ) {
                case R.id.sub_monthly:
                    buySubscription( monthlySub );
                    break;
                case R.id.sub_annual:
                    buySubscription( annualSub );
                    break;
                case R.id.sub_btn_cancel:
                    dismiss();
                    break;
            }
        }

        /**
         * Posts the plan's SKU with the purchase type "subs" and the controlId that opened this
         * dialog, then closes without waiting for the purchase to complete.
         */
        private void buySubscription(SkuDetails subscription) {
            EventBus.getDefault().post( new BusMessages.StartPurchaseEvent( subscription.getSku(), "subs", controlId ) );
            dismiss();
        }
    }
}
