/*
 * Exercises the shop item screen end to end under Robolectric, against a local backend that logs
 * each request with its path and form fields. Each test opens the screen with an item, a widget
 * whose cache path is the app cache, and a seller address, then waits until the buy button becomes
 * visible. Buying opens a shipping form dialog. Submitting the form starts PayPal's checkout
 * activity for a result, and the test delivers that result itself. The paid answer is switched on
 * only for the one checkout that must succeed. A paid checkout must post exactly one order mail,
 * and a canceled one posts none.
 */
package com.peldelin.u113412p212626.embedded.ECommercePlugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;
import com.peldelin.u113412p212626.R;
import com.peldelin.u113412p212626.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import backend.Backend;

import static com.peldelin.u113412p212626.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ECommerceDetailsTest {

    /**
     * The widget's cache folder. The test later finds the saved form as shipping.dat under ecom-0
     * here.
     */
    private final String cachePath = RuntimeEnvironment.getApplication().getCacheDir().getPath();

    @Before
    public void setUp() throws Exception {
        // The request log is emptied before every test, because tests count its entries to tell
        // whether a mail was sent.
        Backend.start();
        Backend.requests.clear();
    }

    private ECommerceDetails open(ECommerceItem item) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ECommerceDetails.class)
                .putExtra("item", item)
                .putExtra("widget", TestSupport.widget("Shop", "", cachePath))
                .putExtra("business", "seller@example.com");
        ECommerceDetails page = Robolectric.buildActivity(ECommerceDetails.class, intent).setup().get();
        Button buy = (Button) page.findViewById(R.id.ecommerce_details_buybtn);
        // The buy button appears only some time after setup, so open() waits for it before handing
        // back the screen.
        waitFor(() -> buy.getVisibility() == View.VISIBLE);
        return page;
    }

    private static AlertDialog openForm(Activity page) {
        // The title is checked to make sure the latest alert dialog really is the shipping form.
        page.findViewById(R.id.ecommerce_details_buybtn).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Shipping form", shadowOf(form).getTitle().toString());
        return form;
    }

    private static void fill(AlertDialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Fills name, email and billing only and leaves the shipping block empty. A physical item
     * rejects that until the copy box is checked.
     */
    private static void fillBilling(AlertDialog form) {
        fill(form, R.id.ecommerce_shipping_name, "Ann");
        fill(form, R.id.ecommerce_shipping_email, "ann@example.com");
        fill(form, R.id.ecommerce_billing_address1, "1 Main St");
        fill(form, R.id.ecommerce_billing_city, "Springfield");
        fill(form, R.id.ecommerce_billing_state, "IL");
        fill(form, R.id.ecommerce_billing_code, "12345");
    }

    /** Submits the form and answers the checkout that it starts as the PayPal stand-in does. */
    private static void checkout(ECommerceDetails page, AlertDialog form) {
        // Idling runs the work posted by the click before the started checkout intent is read.
        form.findViewById(R.id.ecommerce_shipping_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult checkout = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PayPalActivity.class.getName(), checkout.intent.getComponent().getClassName());
        // The checkout activity is built from the same intent before the result comes back. The
        // result code is RESULT_OK for every checkout, so payment or cancellation is decided by
        // the paid answer set on PayPal.
        Robolectric.buildActivity(PayPalActivity.class, checkout.intent).setup();
        shadowOf(page).receiveResult(checkout.intent, Activity.RESULT_OK, null);
    }

    /** A paid checkout: it ends with the success message and mails the order once. */
    private static Backend.Request paidCheckout(ECommerceDetails page, AlertDialog form) throws Exception {
        // The earlier request count is taken so that only the mail from this checkout is checked.
        int mails = Backend.requests.size();
        // The paid answer is reset in finally, so a failing checkout cannot leave the next
        // checkout paid as well.
        PayPal.answerPaidForTest(true);
        try {
            checkout(page, form);
        } finally {
            PayPal.answerPaidForTest(false);
        }
        assertEquals("The payment completed successfully", ShadowToast.getTextOfLatestToast());
        // The mail is posted asynchronously. After the wait, exactly one new request must exist,
        // and it is returned so its fields can be checked.
        waitFor(() -> Backend.requests.size() > mails);
        assertEquals(mails + 1, Backend.requests.size());
        return Backend.requests.get(mails);
    }

    @Test
    public void paidDigitalProductIsMailedAndDownloadedOrSaysTheDownloadFailed() throws Exception {
        // Serves a small file at a local URL, which the item uses as its download link.
        String link = TestSupport.serve("/files/book.pdf", "%PDF".getBytes());
        // Price 10.00 with tax 10 shows as $11.00. Ten percent of 10.00 is 1.00, which is also
        // mailed as item_tax.
        ECommerceItem item = new ECommerceItem("E-book", "A good read", "10.00", "10", "", true, link);
        ECommerceDetails page = open(item);
        assertEquals("E-book", ((TextView) page.findViewById(R.id.ecommerce_details_name)).getText().toString());
        assertEquals("A good read", ((TextView) page.findViewById(R.id.ecommerce_details_description)).getText().toString());
        assertEquals("$11.00", ((TextView) page.findViewById(R.id.ecommerce_details_price)).getText().toString());

        AlertDialog form = openForm(page);
        // A digital item hides the shipping block, so billing details alone pass the form.
        assertEquals(View.GONE, form.findViewById(R.id.ecommerce_shipping_layout).getVisibility());
        fillBilling(form);
        ((Spinner) form.findViewById(R.id.ecommerce_billing_country)).setSelection(1);
        Backend.Request mail = paidCheckout(page, form);
        assertEquals("/ecommerce/mailer.php", mail.path);
        assertEquals("E-book", mail.fields.get("item_name"));
        assertEquals("10.00", mail.fields.get("item_price"));
        assertEquals("1.00", mail.fields.get("item_tax"));
        assertEquals("ann@example.com", mail.fields.get("customer_email"));
        assertEquals("seller@example.com", mail.fields.get("seller_email"));
        assertEquals("1 Main St", mail.fields.get("billing_address"));
        assertEquals("Springfield", mail.fields.get("billing_city"));
        assertEquals("IL", mail.fields.get("billing_state"));
        assertEquals("Canada", mail.fields.get("billing_country"));
        assertEquals("12345", mail.fields.get("billing_zip"));
        // After payment, the buy button turns into a Download button.
        assertEquals("Download", ((Button) page.findViewById(R.id.ecommerce_details_buybtn)).getText().toString());

        // A freshly opened screen for the same item also shows Download, so the purchase outlives
        // the screen it was made on.
        Button download = (Button) open(item).findViewById(R.id.ecommerce_details_buybtn);
        assertEquals("Download", download.getText().toString());
        download.performClick();
        waitFor(() -> "Your file was saved to downloads".equals(ShadowToast.getTextOfLatestToast()));
        // The file is saved under downloads on external storage, using the link's file name.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "downloads/book.pdf").exists());

        // With nothing served at the link, the next click shows the download failure toast.
        TestSupport.serve("/files/book.pdf", null);
        download.performClick();
        waitFor(() -> "Cannot download the file.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void formNeedsRequiredFieldsIsRememberedAndEachCheckoutHasItsOwnAnswer() throws Exception {
        // A physical item at 19.99 with tax 8 shows $21.59. Eight percent of 19.99 is 1.5992,
        // which rounds to 1.60.
        ECommerceItem item = new ECommerceItem("Lamp", "Desk lamp", "19.99", "8", "", false, "");
        ECommerceDetails page = open(item);
        assertEquals("$21.59", ((TextView) page.findViewById(R.id.ecommerce_details_price)).getText().toString());

        AlertDialog form = openForm(page);
        fillBilling(form);
        // With the shipping fields empty, the form stays open and the toast lists the missing
        // fields.
        form.findViewById(R.id.ecommerce_shipping_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Requred fields: Name, Email, Address line 1, City, Code.", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());

        ((CheckBox) form.findViewById(R.id.ecommerce_shipping_chk)).setChecked(true);
        assertEquals("1 Main St", ((EditText) form.findViewById(R.id.ecommerce_shipping_address1)).getText().toString());
        fill(form, R.id.ecommerce_shipping_code, "54321");
        // Without the paid answer, the checkout is canceled and no mail follows. The form was
        // still saved to the widget cache.
        checkout(page, form);
        assertEquals("The payment was canceled", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(cachePath, "ecom-0/shipping.dat").exists());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Backend.requests.isEmpty());

        // The reopened form keeps its entries, so it passes straight to a paid checkout.
        Backend.Request mail = paidCheckout(page, openForm(page));
        assertEquals("Springfield", mail.fields.get("shipping_city"));
        assertEquals("54321", mail.fields.get("shipping_zip"));
        // A later unpaid checkout must not reuse the earlier paid answer. It is canceled, and the
        // request count stays at one.
        checkout(page, openForm(page));
        assertEquals("The payment was canceled", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, Backend.requests.size());

        // A new screen for the same item loads the saved form back into the dialog.
        form = openForm(open(item));
        assertEquals("Ann", ((EditText) form.findViewById(R.id.ecommerce_shipping_name)).getText().toString());
        assertEquals("12345", ((EditText) form.findViewById(R.id.ecommerce_billing_code)).getText().toString());
    }

    @Test
    public void missingItemCannotInitialize() {
        // Without an item extra, the screen shows the initialize failure toast and finishes within
        // five seconds.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ECommerceDetails.class)
                .putExtra("widget", TestSupport.widget("Shop", "", cachePath));
        ECommerceDetails page = Robolectric.buildActivity(ECommerceDetails.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cannot initialize ECommerce plugin.", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(page.isFinishing());
    }
}
