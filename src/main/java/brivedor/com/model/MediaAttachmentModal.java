/*
 * Holds an attachment as a Bitmap, a string of file bytes and a file name, all null until a caller
 * sets them.
 */
package brivedor.com.model;

import android.graphics.Bitmap;

public class MediaAttachmentModal {

    public MediaAttachmentModal()
    {
        Image = null;
        FileBytes = null;
        FileName = null;
    }

    public Bitmap Image;

    public String FileBytes;

    public String FileName;
}
