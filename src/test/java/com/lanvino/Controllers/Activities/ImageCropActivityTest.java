/*
 * Runs ImageCropActivity on a generated 300x200 image, then follows the crop to the file written
 * to the upload directory and to the photo field that the backend returns. cropOnScreen calls
 * ImagePicker.createPickerIntent with the target and tag, writes the image to the cache, launches
 * the crop screen on its file URI and taps the toolbar action. crop then waits for the screen to
 * finish and finds the upload under the directory named by "lanvino.s3.dir", or a default under
 * the temp directory. The failure test points that property at a plain file and expects a toast, a
 * closed loading dialog and a screen that has not finished.
 */
package com.lanvino.Controllers.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.lanvino.Utils.Images.ImagePicker;
import com.lanvino.Utils.UserProfileStore;
import com.lanvino.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.lanvino.host.AppRunner;
import com.lanvino.host.Steps;
import com.lanvino.host.Users;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A picked photo is cropped to a square, saved as a JPEG, uploaded to S3 under the picker's
 * tag and set as the user's photo (PATCH /user).
 */
@RunWith(AppRunner.class)
public class ImageCropActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @Test
    public void croppedPhotoBecomesTheUsersPhoto() throws Exception {
        Users.signUp();
        String me = UserProfileStore.getUserId();
        File uploaded = crop(ImagePicker.PickerTarget.USER, me);

        BufferedImage jpeg = ImageIO.read(uploaded);
        // The expected side, 200 by 200, equals the shorter edge of the 300x200 picked image.
        assertEquals(200, jpeg.getWidth());
        assertEquals(200, jpeg.getHeight());
        // Every JPEG starts with the byte 0xFF of its start-of-image marker, so this check
        // separates the saved JPEG from the PNG that was picked.
        assertEquals((byte) 0xFF, Files.readAllBytes(uploaded.toPath())[0]);
        assertPhoto("user/" + me, me);
    }

    @Test
    public void croppedPhotoBecomesTheGroupsPhoto() throws Exception {
        Users.signUp();
        String bob = Users.create("Bob").get("user_id").getAsString();
        // The group is created through the backend with Bob as its member, so the crop has a real
        // room id to use as its tag.
        String room = Users.call("POST", "room", UserProfileStore.getToken(),
                "{\"name\":\"\",\"photo\":\"default_group.png\",\"members\":[\"" + bob + "\"]}")
                .getAsJsonObject().get("room_id").getAsString();
        crop(ImagePicker.PickerTarget.GROUP, room);
        assertPhoto("room/" + room, room);
    }

    @Test
    public void failedUploadEndsTheLoading() throws Exception {
        Users.signUp();
        File notADir = File.createTempFile("lanvino-s3", ".file");
        // The old value is kept so that the finally block can restore it, or clear it if it was
        // unset, leaving later tests with the same directory.
        String dir = System.getProperty("lanvino.s3.dir");
        // A directory path that names an existing regular file cannot hold the upload, so the
        // upload fails.
        System.setProperty("lanvino.s3.dir", notADir.getPath());
        try {
            Activity screen = cropOnScreen(ImagePicker.PickerTarget.USER, UserProfileStore.getUserId());
            assertTrue(Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 5000));
            // After the failure the loading dialog must be dismissed, not left showing.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(screen.isFinishing());
        } finally {
            if (dir == null) {
                System.clearProperty("lanvino.s3.dir");
            } else {
                System.setProperty("lanvino.s3.dir", dir);
            }
        }
    }

    /** Picks a 300x200 photo for the target, crops it on the screen; returns the uploaded file. */
    private static File crop(ImagePicker.PickerTarget target, String tag) throws Exception {
        Activity screen = cropOnScreen(target, tag);
        assertTrue(Host.waitFor(screen::isFinishing, 5000));
        // The same lookup as the property default: the configured directory if set, otherwise
        // lanvino-s3 under java.io.tmpdir; inside it, the bucket folder holds a file named by the
        // tag.
        return new File(new File(System.getProperty("lanvino.s3.dir",
                new File(System.getProperty("java.io.tmpdir"), "lanvino-s3").getPath()), "YOUR_S3_BUCKET_NAME"), tag);
    }

    private static Activity cropOnScreen(ImagePicker.PickerTarget target, String tag) throws Exception {
        // The intent this returns is discarded; only the call with this target and tag comes
        // before the crop screen opens.
        ImagePicker.createPickerIntent(RuntimeEnvironment.getApplication(), "", target, tag);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // A blank RGB image is enough, because the tests check only the crop's size, its format
        // and where it is stored.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);

        Activity screen = Host.launch(new Intent(RuntimeEnvironment.getApplication(), ImageCropActivity.class)
                .setData(Uri.fromFile(picked)));
        Steps.clickToolbarAction(screen);
        return screen;
    }

    private static void assertPhoto(String path, String key) throws Exception {
        String photo = Users.call("GET", path, UserProfileStore.getToken(), null)
                .getAsJsonObject().get("photo").getAsString();
        // Only the suffix of bucket path plus key is checked, so the host part of the photo URL is
        // free.
        assertTrue(photo, photo.endsWith("/s3/YOUR_S3_BUCKET_NAME/" + key));
    }
}
