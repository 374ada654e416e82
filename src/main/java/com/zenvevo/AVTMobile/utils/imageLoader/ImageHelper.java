package com.zenvevo.AVTMobile.utils.imageLoader;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.zenvevo.AVTMobile.App;
import com.zenvevo.AVTMobile.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Pictures for the views: web images through the Universal Image Loader set up in App, and
 * contact photos from the address book, with the default contact picture when there is none.
 */
public class ImageHelper {

    public static void initImageViewFromUrl(String url, ImageView imageView) {
        // The image loads asynchronously. The loader must already be initialised in App.
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * The contact's thumbnail; never null, a contact without a photo (or id 0) gives the default
     * contact picture.
     */
    public static Bitmap fetchThumbnail(long contactId, Context context) {
        Bitmap bitmap = null;
        // Contact ids start at 1, so 0 or a negative id skips the lookup.
        if (contactId > 0) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // Without preferHighres this stream is the thumbnail, or null when the contact has
            // none. The provider is read on the calling thread.
            bitmap = decode(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri));
        }
        // The default picture is decoded anew on every call.
        return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_contact_picture);
    }

    /**
     * The contact's large photo if it has one, otherwise its thumbnail or the default picture.
     */
    public static void initContactDetailPhoto(Context context, long contactId, ImageView imageView) {
        Bitmap bitmap = null;
        if (contactId > 0) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // true prefers the large photo and falls back to the thumbnail.
            bitmap = decode(ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri, true));
        }
        setPhoto(imageView, bitmap);
    }

    /**
     * The photo ids come from the contact's row: with a photo file the large photo is read
     * straight from it; with neither id the contact has no photo.
     */
    public static void initContactDetailPhoto(Context context, long contactId, ImageView imageView, String photoId, String photoFileId) {
        // With neither id, the provider is not queried at all.
        if (photoId == null && photoFileId == null) {
            setPhoto(imageView, null);
            return;
        }
        Bitmap bitmap = null;
        if (photoFileId != null) {
            // photoFileId must be a numeric string. parseLong throws otherwise, and that exception
            // is not caught here.
            Uri displayPhotoUri = ContentUris.withAppendedId(ContactsContract.DisplayPhoto.CONTENT_URI, Long.parseLong(photoFileId));
            try {
                bitmap = decode(context.getContentResolver().openInputStream(displayPhotoUri));
            } catch (IOException e) {
                // A missing or unreadable photo file falls through to the lookup by contact id.
                bitmap = null;
            }
        }
        if (bitmap == null) {
            // This also covers a contact that has only photoId.
            initContactDetailPhoto(context, contactId, imageView);
        } else {
            setPhoto(imageView, bitmap);
        }
    }

    /**
     * The app icon, for the ongoing call notification.
     */
    public static Bitmap getNotificationLargeIcon() {
        // A new bitmap is decoded on every call.
        return BitmapFactory.decodeResource(App.getInstance().getResources(), R.mipmap.ic_launcher);
    }

    private static void setPhoto(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else {
            imageView.setImageResource(R.mipmap.ic_contact_picture);
        }
    }

    /**
     * Reads and closes the stream; null for no stream or no image.
     */
    private static Bitmap decode(InputStream stream) {
        if (stream == null) {
            return null;
        }
        try {
            // decodeStream returns null when the data is not an image.
            return BitmapFactory.decodeStream(stream);
        } finally {
            try {
                // The stream is closed even when decoding throws.
                stream.close();
            } catch (IOException e) {
                // Nothing left to read.
            }
        }
    }
}
