/*
 * Shares through the system chooser: it builds an ACTION_SEND intent carrying a text message and,
 * when the image path resolves to a content URI, the image as a stream. The chooser is then
 * launched through startActivitySafely.
 */
package app.share;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.teltano.sugar.SugarActivity;

import res.R;

public class SystemShareHandler extends ShareHandler {

    public SystemShareHandler(SugarActivity activity) {
        super(activity);
    }

    /**
     * Joins title and text with one space, so "Hi" and "there" give "Hi there"; with neither
     * present no EXTRA_TEXT is added.
     */
    private static Intent createShareIntent(Uri imageUri, String title, String text) {

        Intent intent = new Intent(Intent.ACTION_SEND);

        StringBuilder messageBuilder = new StringBuilder();

        if (!TextUtils.isEmpty(title)) {
            messageBuilder.append(title);
        }
        if (!TextUtils.isEmpty(text)) {
            if (messageBuilder.length() > 0) {
                messageBuilder.append(' ');
            }
            messageBuilder.append(text);
        }

        if (messageBuilder.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, messageBuilder.toString());
        }

        if (imageUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/*");
        } else {
            intent.setType("text/plain");
        }

        return intent;
    }

    @Override
    public void share(int platform, String imagePath, String title, String text, String url) {
        // Text is folded into the title and the url is passed as the text, so title "A", text "B"
        // and url "u" send the message "A B u".
        android.net.Uri imageUri = getImageUri(imagePath);
        if (!TextUtils.isEmpty(text))
            title += " " + text;
        final Intent chooser = Intent.createChooser(
                createShareIntent(imageUri, title, url),
                getActivity().getString(R.string.str_share));
        startActivitySafely(chooser);
    }
}
