/*
 * Lets the user write a titled message with image attachments for the recipients already chosen in
 * the host activity's sendingSms state, then posts it in the background. onCreateView reads
 * sendingSms.Type (1 uses lstStudent, 2 lstStaffs, 3 lstClasses) and selectedIds to show a
 * recipient notice and wire the attach and send buttons. Picked images return through
 * onActivityResult, which turns each one into a MediaAttachmentModal in lstAtt. The send button
 * fills ids, title and message, and after the user confirms, ProcessMessage reads them with
 * lstAtt, calls the web service, and on a return code of 1 replaces this screen with the matching
 * list fragment.
 */
package brivedor.com.sschool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import brivedor.com.RootActivity;
import brivedor.com.adapter.AttachmentListAdapter;
import brivedor.com.model.MediaAttachmentModal;
import brivedor.com.model.Staff;
import brivedor.com.model.Student;
import brivedor.com.model.iClasses;
import brivedor.com.util.FileAndImageUtility;
import brivedor.com.util.StringUtil;
import brivedor.com.util.WebService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

public class SendMediaMessageFragment extends  Fragment {

    /**
     * Return code parsed from the web service reply in ProcessMessage.doInBackground and read in
     * onPostExecute, where 1 means success and any other value failure; it is a field so the
     * worker step can hand it to the UI step.
     */
    public int ret;
    private Context context;
    public RootActivity main;
    EditText msContent;
    EditText msgTitle;
    TextView llMsgInfo;
    /**
     * message, ids and title are set on the UI thread when send is pressed and read later by
     * ProcessMessage on its worker thread.
     */
    public String message;
    public String ids;
    public String title;
    TextView llNotice;
    private SharedPreferences sharedPreferences;
    private ListView listview;
    AttachmentListAdapter attachmentAdapter;
    /**
     * Attachments picked so far, in pick order. The adapter shows this same list, so every add
     * must be followed by notifyDataSetChanged, and ProcessMessage builds its name and byte
     * strings from it by index.
     */
    ArrayList<MediaAttachmentModal> lstAtt;
    /**
     * FILE_SELECT_CODE and REQUEST_READ_EXTERNAL_STORAGE share the value 1, but one is matched in
     * activity results and the other in permission results, so the two do not meet.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1888;
    private static final int FILE_SELECT_CODE = 1;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // main must be set first, because every localized string below and all recipient data in
        // sendingSms are read through it.
        main = (RootActivity)getActivity();

        View v = inflater.inflate(R.layout.fragment_send_media_message, container, false);
        context = v.getContext();
        msContent = (EditText) v.findViewById(R.id.inputMsg);
        llNotice = (TextView) v.findViewById(R.id.llNotice);
        msgTitle = (EditText) v.findViewById(R.id.inputTitle);
        msContent.setHint(StringUtil.GetResource("Noi_dung_thong_bao","Nội dung",main));
        msgTitle.setHint(StringUtil.GetResource("Tieu_de","Tiêu đề",main));

        lstAtt = new ArrayList<>();
        attachmentAdapter = new AttachmentListAdapter(context, lstAtt);
        ListView lv = (ListView) v.findViewById(R.id.list_attachment);
        lv.setAdapter(attachmentAdapter);
        // selectedIds.size() counts every key in the sparse array, whatever its boolean value, and
        // for types 1 and 2 that count is shown as the number of students or staff.
        String notice = StringUtil.GetResource("Tin_nhan_nay_se_duoc_gui_den","Tin nhắn này sẽ được gửi đến",main) + " " + main.sendingSms.selectedIds.size();
        if(main.sendingSms.Type == 1)
            notice += " " + StringUtil.GetResource("Hoc_sinh","Học sinh",main);
        else if(main.sendingSms.Type == 2)
            notice += " " + StringUtil.GetResource("Nhan_su","Nhân sự",main);
        else if(main.sendingSms.Type == 3) {
            // Get student count
            int totalStudent = 0;
            // For classes the notice is rebuilt from scratch: only entries whose value is true add
            // that class's studentCount, with keyAt(i) as the index into lstClasses. For example,
            // two checked classes of 30 and 25 give 55 students, while the class figure is again
            // the raw entry count.
            for (int i = main.sendingSms.selectedIds.size() - 1; i >= 0; i--) {
                if (main.sendingSms.selectedIds.valueAt(i)) {
                    totalStudent +=  main.sendingSms.lstClasses.get(main.sendingSms.selectedIds.keyAt(i)).studentCount;
                }
            }
            notice = StringUtil.GetResource("Tin_nhan_nay_se_duoc_gui_den","Tin nhắn này sẽ được gửi đến",main)
                    + " " + totalStudent  + " " + StringUtil.GetResource("hoc_sinh_cua","học sinh của",main)
                    + " " + main.sendingSms.selectedIds.size() + " " + StringUtil.GetResource("lop","lớp",main);
        }
            llNotice.setText(notice);
        msContent.setFocusable(true);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        final ImageButton btnSend = (ImageButton) v.findViewById(R.id.btnSend);
        msContent.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Maps the current length to SMS-style segments: up to 160 characters is one part, 161
            // to 306 two, 307 to 459 three, and more is 4+. For example, 200 characters gives "200
            // / 306 (2)".
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();
                String notice = len + "";
                if (len <= 160) {
                    notice += " / 160 (1)";
                } else if (len > 160 && len <= 306) {
                    notice += " / 306 (2)";
                } else if (len > 306 && len <= 459) {
                    notice += " / 459 (3)";
                } else {
                    notice += " / (4+)";
                }
            }
        });
        Button attachBtn = (Button) v.findViewById(R.id.btnAttach);
        attachBtn.setText(StringUtil.GetResource("Dinh_kem", "Đính kèm", main));
        attachBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Prefixing an empty string turns the Editable into a String. A message that is
                // blank after trimming is rejected with a toast and nothing is sent, while an
                // empty title is allowed.
                message = "" + msContent.getText();
                title = "" + msgTitle.getText().toString();
                if (message.trim().length() == 0) {
                    Toast.makeText(context, "" + StringUtil.GetResource("Vui_long_nhap_noi_dung_tin_nhan","Vui lòng nhập nội dung tin nhắn",main), Toast.LENGTH_SHORT).show();
                } else {

                    ids = "";
                    ArrayList<String> idList = new ArrayList<String>();
                    SparseBooleanArray checked = main.sendingSms.selectedIds;
                    // Collects the ids of checked entries, each key indexing the list that matches
                    // Type. Walking from the end puts ids in reverse key order, and for a Type
                    // other than 1 to 3 nothing is collected.
                    for (int i = checked.size() - 1; i >= 0; i--) {
                        if (checked.valueAt(i)) {
                            if (main.sendingSms.Type == 1) {
                                Student selectedItem = main.sendingSms.lstStudent.get(checked.keyAt(i));
                                if (selectedItem.id != "all")
                                    idList.add(selectedItem.id);
                            } else if (main.sendingSms.Type == 2) {
                                Staff selectedItem = main.sendingSms.lstStaffs.get(checked.keyAt(i));
                                if (selectedItem.id != "all")
                                    idList.add(selectedItem.id);
                            } else if (main.sendingSms.Type == 3) {
                                iClasses selectedItem = main.sendingSms.lstClasses.get(checked.keyAt(i));
                                if (selectedItem.id != "all")
                                    idList.add(selectedItem.id);
                            }

                        }
                    }
                    // Ids are joined with '*', so ids 12 and 7 become "12*7". When nothing is
                    // collected, ids is empty but the confirmation dialog still appears.
                    ids = TextUtils.join("*", idList);
                    // Sending starts only from the positive button, so ProcessMessage runs after
                    // the user confirms; the negative button just closes the dialog.
                    new AlertDialog.Builder(main)//
                            .setIcon(android.R.drawable.ic_dialog_alert)//
                            .setTitle(StringUtil.GetResource("Canh_bao","Cảnh báo",main))//
                            .setMessage("" + StringUtil.GetResource("Ban_co_chac_muon_gui_tin_nay_di","Bạn có chắc muốn gửi tin này đi",main))//
                            .setPositiveButton(StringUtil.GetResource("Gui","Gửi",main), new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    (new ProcessMessage()).execute();

                                }

                            })
                            .setNegativeButton(StringUtil.GetResource("Bo_qua","Bỏ qua",main), null).show();
                }
            }
        });
        // Needed so that onCreateOptionsMenu below is called and can adjust the activity's menu
        // items for this screen.
        setHasOptionsMenu(true);

        // Permissions are asked when the view is built, before any attachment is picked, so the
        // picked file path can later be read directly.
        if (!checkPermission()) {
            requestPermission();
        }
        return v;
    }

    /**
     * Opens a chooser over the gallery pick action with FILE_SELECT_CODE. If no activity can
     * handle it, the exception is caught and nothing happens.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent intentGallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        try {
            startActivityForResult(Intent.createChooser(intentGallery, StringUtil.GetResource("Chon_hinh_anh","Choose images", main)), FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String result_codes;
        // Request code 0 reads a capture stored as image.png in the app's images folder, creating
        // the folder if it is missing. The image is resized through
        // FileAndImageUtility.resizeBitmap with 400 by 400, compressed to PNG and Base64 encoded
        // into a local.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            File imagesFolder = new File(context.getFilesDir(), "images");
            if (!imagesFolder.exists())
                imagesFolder.mkdirs();
            File file = new File(imagesFolder, "image.png");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                Bitmap bmp = FileAndImageUtility.resizeBitmap(file.toString(), 400, 400);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] imageBytes = baos.toByteArray();
                result_codes = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            } catch (Exception e) {

            }
        } else if (resultCode == Activity.RESULT_OK) {
            // Any other successful result is treated as a picked image. The full original file
            // bytes, read from the path StringUtil.getPath resolves, are Base64 encoded for
            // upload, while a 100 by 100 resize is kept only as the list thumbnail. The name wraps
            // the URI's last segment, so a segment of 42 becomes IMG_42.png. Any failure, such as
            // a path that cannot be resolved, shows the exception message in a toast and adds
            // nothing to lstAtt.
            String result_code = null;
            Uri uri = data.getData();
            try {
                Bitmap bitmap1 = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
                String path = StringUtil.getPath(context, uri);
                result_code = Base64.encodeToString(fullyReadFileToBytes(path), Base64.DEFAULT);

                String fileName = uri.getLastPathSegment();
                Bitmap bmp = FileAndImageUtility.resizeBitmap(path, 100, 100);
                MediaAttachmentModal mediaAtt = new MediaAttachmentModal();
                mediaAtt.FileName = "IMG_" + fileName + ".png";
                mediaAtt.Image = bmp;
                mediaAtt.FileBytes = result_code;
                lstAtt.add(mediaAtt);
                attachmentAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
                Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }

        // Passed on after handling, whatever the request code, so the base Fragment still sees
        // every result.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // A storage denial only shows a toast, and a grant does nothing further. A camera result
        // with any entries requests the camera permission again.
        switch (requestCode) {
            case REQUEST_READ_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    Toast.makeText(main, "Permission denied to read your External storage", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case REQUEST_CAMERA: {
                if (grantResults.length > 0) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
                }
                break;
            }
        }
    }

    /**
     * Reads the whole file into an array sized from File.length() cast to int. If the first read
     * returns fewer bytes, it keeps reading into a scratch buffer and copies each chunk to the
     * next free offset. For example, a 10000-byte file read as 8192 and then 1808 fills bytes 8192
     * to 9999 on the second pass. The stream is closed in finally, and an IOException is passed to
     * the caller.
     */
    private static byte[] fullyReadFileToBytes(String fileName) throws IOException {
        File file = new File(fileName);
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        byte[] tmpBuff = new byte[size];
        FileInputStream fis = new FileInputStream(file);
        try {

            int read = fis.read(bytes, 0, size);
            if (read < size) {
                int remain = size - read;
                while (remain > 0) {
                    read = fis.read(tmpBuff, 0, remain);
                    System.arraycopy(tmpBuff, 0, bytes, size - remain, read);
                    remain -= read;
                }
            }
        } catch (IOException e) {
            throw e;
        } finally {
            fis.close();
        }
        return bytes;
    }

    /**
     * Hides filter and search and shows back on the menu shared with the activity, so this screen
     * offers only the back action.
     */
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        SearchView searchViewAndroidActionBar = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        Log.i("SEARCH","search log");
        menu.findItem(R.id.action_filter).setVisible(false);
        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.action_back).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Goes back to the list screen matching Type without adding to the back stack. For a Type
        // outside 1 to 3, the plain Fragment created first is what replaces the container.
        if (item.getItemId() == R.id.action_back) {
            FragmentManager fragmentManager = main.getSupportFragmentManager();
            Fragment f=new Fragment();
            if (main.sendingSms.Type == 1) {
                f = new ListStudentFragment();
            } else if (main.sendingSms.Type == 2) {
                f = new ListStaffFragment();
            } else if (main.sendingSms.Type == 3) {
                f = new LisClassFragment();
            }
            fragmentManager.beginTransaction().replace(R.id.frame_container, f).commit();
            main.hideKeyboard();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    /**
     * Runs the upload off the UI thread and then reports on the UI thread. It reads ids, title,
     * message and lstAtt as they stand when it runs.
     */
    private class ProcessMessage extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... arg0) {
            try {

                String id = sharedPreferences.getString("STUDENTID", "");

                List<String> attBytes = new ArrayList<String>();
                List<String> attNames = new ArrayList<String>();
                // Names and bytes are gathered in two passes over lstAtt in the same order, so
                // position i in both joined strings refers to the same attachment.
                for (int i = 0; i < lstAtt.size(); i++) {
                    attNames.add(lstAtt.get(i).FileName);
                }
                for (int i = 0; i < lstAtt.size(); i++) {
                    attBytes.add(lstAtt.get(i).FileBytes);
                }
                // The heart character separates entries, so two attachments give
                // "IMG_a.png❤IMG_b.png" for names. With no attachments, both strings are empty.
                String byteAtt = TextUtils.join("❤", attBytes);
                String nameAtt = TextUtils.join("❤", attNames);
                // Type 1 sends to the student ids and type 3 to the class ids, both with the
                // sender's name, id and user type. Any exception is swallowed, leaving ret at its
                // previous value, which is 0 before the first send.
                if (main.sendingSms.Type == 1) {
                    ret = StringUtil.getRetCode(WebService.sendMediaMessage(ids, main.studentName, main.stu.id, main.UserType, title, message, byteAtt, nameAtt));
                } else if (main.sendingSms.Type == 2) {
                } else if (main.sendingSms.Type == 3) {
                    ret = StringUtil.getRetCode(WebService.sendMediaMessageToClass(ids, main.studentName, main.stu.id, main.UserType, title, message, byteAtt, nameAtt));
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success, it shows a toast, replaces the container with the list matching Type,
            // sets the activity title and hides the keyboard. Type 3 uses a fixed, untranslated
            // toast about the sending being queued, and any other ret value shows only a failure
            // toast.
            if (ret == 1) {
                if (main.sendingSms.Type == 1) {
                    Toast.makeText(context, StringUtil.GetResource("Gui_thong_bao_thanh_cong", "Notice has sent success.", main), Toast.LENGTH_SHORT).show();
                    // Back to list student
                    FragmentManager fragmentManager = main.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new ListStudentFragment()).commit();
                    main.setTitle("" + StringUtil.GetResource("Danh_sach_hoc_sinh","Student list", main));
                } else if (main.sendingSms.Type == 2) {
                    Toast.makeText(context, StringUtil.GetResource("Gui_thong_bao_thanh_cong", "Notice has sent success.", main), Toast.LENGTH_SHORT).show();
                    // Back to list Staff
                    FragmentManager fragmentManager = main.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new ListStaffFragment()).commit();
                    main.setTitle("" + StringUtil.GetResource("Danh_sach_nhan_su","Staff list", main));
                } else if (main.sendingSms.Type == 3) {
                    Toast.makeText(context, "Đã đặt lệnh thành công. Vui lòng chờ trong ít phút, hệ thống đang tiến hành gửi thông báo.", Toast.LENGTH_SHORT).show();
                    FragmentManager fragmentManager = main.getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.frame_container, new LisClassFragment()).commit();
                    main.setTitle("" + StringUtil.GetResource("Danh_sach_lop","Classes list",main));
                }
                main.hideKeyboard();
            } else
                Toast.makeText(context, StringUtil.GetResource("That_bai", "Thất bại", main), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }

    /**
     * onResume and onPause both restore main from the host activity if it is null, so later
     * callbacks that use main have it.
     */
    public void onResume() {
        super.onResume();
        if (main == null)
            main = ((RootActivity) getActivity());
    }

    public void onPause() {
        super.onPause();
        if (main == null)
            main = ((RootActivity) getActivity());
    }

    private boolean checkPermission() {

        // Only read-external-storage is checked here; a grant of it alone skips both requests in
        // requestPermission.
        int result = ContextCompat.checkSelfPermission(main.getApplicationContext(), READ_EXTERNAL_STORAGE);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {

        // Asks for storage and then camera through the host activity, both under the
        // REQUEST_READ_EXTERNAL_STORAGE code.
        ActivityCompat.requestPermissions(main, new String[]{READ_EXTERNAL_STORAGE}, REQUEST_READ_EXTERNAL_STORAGE);
        ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.CAMERA}, REQUEST_READ_EXTERNAL_STORAGE);
    }

}
