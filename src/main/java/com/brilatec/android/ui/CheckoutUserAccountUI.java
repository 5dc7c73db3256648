/*
 * Shows the account section of a checkout screen: the user's email, the store when there are
 * several, the billing address and the payment method. Each of the last two has a button to enter
 * it and an image button to edit it. init() must run once after the children are inflated, before
 * update() is called, because update() writes to the child views that init() looks up. update()
 * sets texts and visibilities from the data passed in and may force the embedded ExpandableLayout
 * closed. Button clicks and expand or collapse events are forwarded to the UIActionListener set
 * with setListener().
 */
package com.brilatec.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilatec.android.R;
import com.brilatec.connector.impl.TxtrUserUtils;

import java.util.Map;

public class CheckoutUserAccountUI extends LinearLayout {
    private ExpandableLayout expandableLayout;
    private Button enterBillingAddressButton;
    private Button enterPaymentDetailsButton;
    private TextView emailTextView;
    private TextView bookStoreTextView;
    private TextView containerTitle;
    private TextView billingAddressUserNameTextView;
    private TextView billingAddressStreetTextView;
    private TextView billingAddressCityStateZipTextView;
    private TextView billingAddressInfoTextView;
    private TextView billingAddressMissingTextView;
    private TextView paymentDetailsInfoTextView;
    private TextView paymentDetailsMissingTextView;
    private ImageButton editBillingAddressImageView;
    private ImageButton editPaymentDetailsImageView;
    /**
     * Kept from the constructor and used to resolve the label strings in update().
     */
    private Context mContext;
    private UIActionListener mUIActionListener;

    /**
     * Callbacks for the host. mOnClickListener invokes the four button methods, and
     * onToggleExpandedLayout reports each expand or collapse of the expandable section.
     */
    public interface UIActionListener {
        void onEnterBillingAddress();

        void onEditBillingAddress();

        void onEnterPaymentDetails();

        void onEditPaymentDetails();

        void onToggleExpandedLayout(boolean expanded);
    }

    public CheckoutUserAccountUI(Context context) {
        super(context);
        mContext = context;
    }

    public CheckoutUserAccountUI(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public CheckoutUserAccountUI(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    public void setListener(UIActionListener actionListener) {
        mUIActionListener = actionListener;
    }

    /**
     * Must run after inflation, because every lookup is by id below this view. The listener given
     * to the expandable layout calls mUIActionListener directly, so setListener() is expected
     * before the section is toggled.
     */
    public void init() {
        this.containerTitle = (TextView) findViewById(R.id.textView_containerTitle);
        this.emailTextView = (TextView) findViewById(R.id.textView_email);
        this.bookStoreTextView = (TextView) findViewById(R.id.textView_bookStore);
        this.billingAddressUserNameTextView = (TextView) findViewById(R.id.textView_billingAddress_userName);
        this.billingAddressStreetTextView = (TextView) findViewById(R.id.textView_billingAddress_street);
        this.billingAddressCityStateZipTextView = (TextView) findViewById(R.id.textView_billingAddress_city);
        this.billingAddressInfoTextView = (TextView) findViewById(R.id.textView_billingAddress_info);
        this.billingAddressMissingTextView = (TextView) findViewById(R.id.textView_billingAddress_missing);
        this.paymentDetailsInfoTextView = (TextView) findViewById(R.id.textView_paymentDetails_info);
        this.paymentDetailsMissingTextView = (TextView) findViewById(R.id.textView_paymentDetails_missing);
        this.enterBillingAddressButton = (Button) findViewById(R.id.button_enterBillingAddress);
        this.enterPaymentDetailsButton = (Button) findViewById(R.id.button_enterPaymentDetails);
        this.editBillingAddressImageView = (ImageButton) findViewById(R.id.imageView_editBillingAddress);
        this.editPaymentDetailsImageView = (ImageButton) findViewById(R.id.imageView_editPaymentDetails);
        this.expandableLayout = (ExpandableLayout) findViewById(R.id.expandableLayout);
        this.expandableLayout.setOnExpandListener(new ExpandableLayout.OnExpandListener() {
            @Override
            public void onCollapse(View handle, View content) {
                mUIActionListener.onToggleExpandedLayout(false);
            }

            @Override
            public void onExpand(View handle, View content) {
                mUIActionListener.onToggleExpandedLayout(true);
                // With isTablet false, forceCollapse() takes its visible branch: it refreshes the
                // arrow and makes the content visible without changing the layout's expanded flag.
                CheckoutUserAccountUI.this.expandableLayout.forceCollapse(false);
            }

        });

        this.enterBillingAddressButton.setOnClickListener(mOnClickListener);
        this.enterPaymentDetailsButton.setOnClickListener(mOnClickListener);
        this.editBillingAddressImageView.setOnClickListener(mOnClickListener);
        this.editPaymentDetailsImageView.setOnClickListener(mOnClickListener);
    }

    /**
     * isBillingAddressProvided is a Boolean that the if below unboxes, so it must not be null.
     * billingAddress is read only when that flag is true.
     */
    public void update(String email, String bookStore, boolean isMultiStore,
            Boolean isBillingAddressProvided, Map<String, String> billingAddress,
            String paymentMethod, boolean expanded, boolean allVerified, boolean isUsStore) {

        this.emailTextView.setText(mContext.getString(R.string.email) + ": " + email);
        if (isMultiStore) {
            this.bookStoreTextView.setText(mContext.getString(R.string.store) + ": " + bookStore);
            this.bookStoreTextView.setVisibility(View.VISIBLE);
        } else {
            this.bookStoreTextView.setVisibility(View.GONE);
        }

        // Collapsing is requested when the caller wants the section closed or when everything is
        // already verified. On a large display, forceCollapse(true) keeps the content visible
        // instead.
        if (!expanded || allVerified) {
            this.expandableLayout.forceCollapse(true);
        }

        if (isBillingAddressProvided) {
            this.enterBillingAddressButton.setVisibility(View.GONE);
            this.editBillingAddressImageView.setVisibility(View.VISIBLE);
            this.billingAddressUserNameTextView.setVisibility(View.VISIBLE);
            this.billingAddressStreetTextView.setVisibility(View.VISIBLE);
            this.billingAddressCityStateZipTextView.setVisibility(View.VISIBLE);
            this.billingAddressInfoTextView.setVisibility(View.GONE);
            this.billingAddressMissingTextView.setVisibility(View.GONE);
            this.billingAddressUserNameTextView.setText(TxtrUserUtils.getFirstName(billingAddress)
                    + " " + TxtrUserUtils.getLastName(billingAddress));
            this.billingAddressStreetTextView.setText(TxtrUserUtils.getAddress1(billingAddress));
            // Builds "city, state zip" and drops the state and its trailing space when it is null.
            // For example, city Springfield, state null and zip 62701 give "Springfield, 62701".
            this.billingAddressCityStateZipTextView.setText(TxtrUserUtils.getCity(billingAddress)
                    + "," + " "
                    + (TxtrUserUtils.getState(billingAddress) != null ? (TxtrUserUtils
                            .getState(billingAddress) + " ") : "")
                    + TxtrUserUtils.getZipCode(billingAddress));
        } else {
            this.enterBillingAddressButton.setVisibility(View.VISIBLE);
            this.editBillingAddressImageView.setVisibility(View.GONE);
            this.billingAddressUserNameTextView.setVisibility(View.GONE);
            this.billingAddressStreetTextView.setVisibility(View.GONE);
            this.billingAddressCityStateZipTextView.setVisibility(View.GONE);
            // For stores outside the US the info text is not set here, so it keeps whatever text
            // it already had.
            if (isUsStore) {
                this.billingAddressInfoTextView.setText(getResources().getString(
                        R.string.checkoutBillingAddress_US_info));
            }
            this.billingAddressInfoTextView.setVisibility(View.VISIBLE);
            this.billingAddressMissingTextView.setVisibility(View.VISIBLE);
        }

        // A non-null payment method is shown in the info text and switches the section to edit
        // mode. A null method shows the generic provider message and the enter button.
        if (paymentMethod != null) {
            this.enterPaymentDetailsButton.setVisibility(View.GONE);
            this.editPaymentDetailsImageView.setVisibility(View.VISIBLE);
            this.paymentDetailsMissingTextView.setVisibility(View.GONE);
            this.paymentDetailsInfoTextView.setText(paymentMethod);
        } else {
            this.enterPaymentDetailsButton.setVisibility(View.VISIBLE);
            this.editPaymentDetailsImageView.setVisibility(View.GONE);
            this.paymentDetailsMissingTextView.setVisibility(View.VISIBLE);
            this.paymentDetailsInfoTextView.setText(mContext
                    .getString(R.string.messagePaymentProviderInfo));
        }

    }

    /**
     * Shared by the four buttons wired in init(). It dispatches by view id and ignores clicks
     * while no listener is set.
     */
    private final OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (mUIActionListener != null) {
                if (id == R.id.button_enterBillingAddress) {
                    mUIActionListener.onEnterBillingAddress();
                } else if (id == R.id.button_enterPaymentDetails) {
                    mUIActionListener.onEnterPaymentDetails();
                } else if (id == R.id.imageView_editBillingAddress) {
                    mUIActionListener.onEditBillingAddress();
                } else if (id == R.id.imageView_editPaymentDetails) {
                    mUIActionListener.onEditPaymentDetails();
                }
            }
        }
    };
}
