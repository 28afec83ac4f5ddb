/*
 * Reaches the QR screen the way a user does: the more menu, then search ID, then the toolbar
 * action. The QR image is read back with ZXing and must decode to the signed-in user's ID. The
 * `scan` helper feeds text into the scanner's result handler. This lets each test act out a
 * scanned code without a camera. The second test also checks that junk text opens no dialog, and
 * that a blocked user is unblocked both locally and on the backend before being added.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.google.gson.JsonObject;
import com.lanvino.R;
import com.lanvino.Utils.Gson.GsonHelper;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.api.BlockRequests;
import com.lanvino.database.DatabaseHelper;
import com.lanvino.model.UserInfo;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;

/**
 * The QR screen shows the user's own ID as a QR code; a scanned ID is looked up (what 102),
 * confirmed and added as a friend (PUT /friend), and the chat opens in the main screen below.
 */
@RunWith(AppRunner.class)
public class QRCodeActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void showsOwnCodeAndAddsTheScannedUser() throws Exception {
        // signUp returns the main screen, which is later expected back in front.
        MainActivity main = Users.signUp();
        String bobId = Users.create("Bob").get("user_id").getAsString();
        // From the chats page: the bot page's DJ plays with the remote config's keys, which only the
        // start screen fetches.
        main.findViewById(R.id.bottom_navigation_bar_1).performClick();
        // The fourth tab opens a popup window; its list row labelled with the search-ID string
        // leads to the search screen.
        main.findViewById(R.id.bottom_navigation_bar_4).performClick();
        Host.follow(500);
        Steps.row(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.popup_menu_more_list), main.getString(R.string.more_menu_searchID)).performClick();
        // The search screen is kept so the test can later check that it was finished.
        Activity search = Host.follow(1500);
        Steps.clickToolbarAction(search);
        Activity screen = Host.follow(1500);

        // The QR image view must hold a BitmapDrawable for this cast to work.
        Bitmap code = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qr_code_my_qr_code)).getDrawable()).getBitmap();
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // The PURE_BARCODE hint tells ZXing the image holds only the code, with no camera skew to
        // correct.
        Result mine = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true));
        assertEquals(UserProfileStore.getUserId(), mine.getText());

        // A scanned ID opens the user info dialog, and its apply button adds the friend.
        scan(screen, bobId);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_search_id_user_info_btn_apply).performClick();

        // assertSame: the existing main screen comes back to the front rather than a new instance.
        assertSame(main, Host.follow(1500));
        assertTrue(main.isShowingFocus(MainActivity.Page.PAGE_CHAT, bobId));
        // Both the search and QR screens must be finished once the chat opens.
        assertTrue(search.isDestroyed() && screen.isDestroyed());
        assertEquals(Integer.valueOf(1), DatabaseHelper.getInstance().getUser(bobId).getNotifyLevel());
        assertTrue(Users.call("GET", "friend", UserProfileStore.getToken(), null).toString().contains(bobId));
    }

    @Test
    public void blockedScannedUserIsUnblockedThenAdded() throws Exception {
        Users.signUp();
        JsonObject bob = Users.create("Bob");
        String bobId = bob.get("user_id").getAsString();
        // Bob is stored locally first, so the block has a local record whose privacy level it can
        // set.
        DatabaseHelper.getInstance().addUser(GsonHelper.fromJson(bob.toString(), UserInfo.class), null);
        BlockRequests.blockUser(bobId, null, null);
        // Waits up to 3000 ms for the block to land as privacy level 1.
        assertTrue(Host.waitFor(() -> Integer.valueOf(1).equals(DatabaseHelper.getInstance().getUser(bobId).getPrivacyLevel()), 3000));
        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), QRCodeActivity.class));

        Dialog before = ShadowDialog.getLatestDialog();
        // Text that is not an ID must open no dialog, so the latest dialog stays the same object.
        scan(screen, "not-an-id");
        assertSame(before, ShadowDialog.getLatestDialog());
        // The lowercase form still brings up the user dialog, so the scanned ID is accepted in
        // either case.
        scan(screen, bobId.toLowerCase());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_search_id_user_info_btn_apply).performClick();

        // nextScreen gives the intent of the next started activity; here it carries Bob's ID as
        // the focus.
        assertEquals(bobId, Steps.nextScreen().getStringExtra("focus_id"));
        String token = UserProfileStore.getToken();
        assertFalse(Users.call("GET", "block", token, null).toString().contains(bobId));
        assertTrue(Users.call("GET", "friend", token, null).toString().contains(bobId));
        // Privacy level 0 shows the local record was unblocked too, not only the backend.
        assertEquals(Integer.valueOf(0), DatabaseHelper.getInstance().getUser(bobId).getPrivacyLevel());
    }

    /** Hands the text to the screen the way the scanner's decoder thread does, then lets the app run. */
    private static void scan(Activity screen, String text) throws Exception {
        // Reaches BarcodeView's private result handler by reflection and posts a decode-succeeded
        // message to it, as the scanner's decoder thread would.
        BarcodeView barcodeView = ((CompoundBarcodeView) screen.findViewById(R.id.qr_code_scanner)).getBarcodeView();
        Field field = BarcodeView.class.getDeclaredField("resultHandler");
        field.setAccessible(true);
        Handler resultHandler = (Handler) field.get(barcodeView);
        // Only the text and format are set; raw bytes, result points and the source image stay
        // null.
        BarcodeResult result = new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // The message id comes from the scanner library's own resources, so the handler takes this
        // as a successful decode.
        resultHandler.obtainMessage(com.google.zxing.client.android.R.id.zxing_decode_succeeded, result).sendToTarget();
        // Gives the lookup request and the dialog up to 1000 ms.
        Host.follow(1000);
    }
}
