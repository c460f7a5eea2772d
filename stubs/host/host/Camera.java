package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone's camera app: answers an activity's MediaStore.ACTION_IMAGE_CAPTURE
 * request by writing a small JPEG where the app asked (EXTRA_OUTPUT, through its content
 * provider) and handing back RESULT_OK.
 */
public class Camera {

    /** Answers the activity's pending capture request; false when it made none. */
    public static boolean answer(Activity activity) throws IOException {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (request == null || !MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
            return false;
        }
        if (shadow.peekNextStartedActivity() == request.intent) {
            shadow.getNextStartedActivity(); // taken by the camera, as the for-result request was
        }
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap photo = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(200, 170, 150));
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        return true;
    }
}
