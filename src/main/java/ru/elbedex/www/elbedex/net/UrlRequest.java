/*
 * Runs one HTTP exchange with the site on an AsyncTask, first uploading any attachments as
 * separate multipart POSTs to their own endpoints. The file name each upload returns is added to
 * the form parameters of a final GET or POST request. Callers pick a constructor, add parameters,
 * attachments and an IRequestEvent handler, then call exec. doInBackground runs the uploads in a
 * fixed order and then sendRequest, and onPostExecute parses the final body as JSON for the
 * handler or reports an error code. mUrlParams, mCtxReference and responseCode are shared between
 * the upload methods and the final request.
 */
package ru.elbedex.www.elbedex.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.esafirm.imagepicker.model.Image;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.elbedex.www.elbedex.utils.HandleImage;

/**
 * Класс для работы со Async Task, загрузкой данных на сервер и получением данных с сервака
 */
public class UrlRequest extends AsyncTask<String, Void, byte[]> {
    /**
     * Chooses between POST, where the parameters go in the body, and GET, where getUrl appends
     * them to the path. It is fixed at construction; the bitmap constructor always sets it to
     * true.
     */
    private final boolean mPost;
    /**
     * Form or query parameters for the final request, keyed by name; a repeated key replaces the
     * earlier value. The upload steps in doInBackground also write the returned file names here
     * before sendRequest reads it.
     */
    private final HashMap<String, String> mUrlParams;
    /**
     * Path relative to DOMAIN, not a full address, because sendRequest prefixes DOMAIN. For GET
     * requests getUrl appends the query string to this field in place.
     */
    private String mUrl;
    /**
     * Base address for every request, read from the site.domain system property when present, with
     * a built-in fallback otherwise.
     */
    public static final String DOMAIN = System.getProperty("site.domain", "https://www.chatsite.example");
    public static final String PLATFORM = "android";
    /**
     * Number of attempts sendRequest makes while the host cannot be resolved. It is combined with
     * the one-second sleep below.
     */
    public static final int WAITING_FOR_INTERNET_TRYING_COUNT = 5;
    public static final int WAITING_FOR_INTERNET_SLEEP_TIMEOUT = 1000;
    /**
     * Session value sent as the Cookie header "u=<value>" on every upload and on the final
     * request; null sends no cookie.
     */
    private final String mCookie;
    /**
     * Single listener; a later addEventHandler call replaces it, and with none set, results and
     * errors are dropped.
     */
    private IRequestEvent mRe;
    /**
     * Pairs an attachment Uri with one of the TYPE_ constants; sendRequestImgUri still checks the
     * path, so the stored type is only a hint for JPEG.
     */
    class ImgObj {
        public Uri mImg;
        public int mType;

        ImgObj(Uri img, int type) {
            this.mImg = img;
            this.mType = type;
        }
    }
    /**
     * Bitmaps given to the upload constructor; each is JPEG-encoded and sent by sendRequestImgBM.
     */
    private ArrayList<Bitmap> mAttaches = null;
    private ArrayList<ImgObj> mAttachesImageUri = null;
    private String mVideo = null;
    private Uri mAudio = null;
    private String mRecordFileName = null;
    /**
     * Context used to open content Uris. Being weak, it does not keep the Context alive; uploads
     * that need it return null once it has been collected. Each add method that takes a Context
     * replaces it, so the last one given is used for all attachments.
     */
    private WeakReference<Context> mCtxReference;
    /**
     * Attachment types accepted by addImgAttachesImageUri and read by sendRequestImgUri to choose
     * the endpoint, part headers and encoding.
     */
    public static final int TYPE_JPG = 0;
    public static final int TYPE_GIF = 1;
    public static final int TYPE_PNG = 2;
    /**
     * Status of the most recent HTTP response from any upload or the final request. onPostExecute
     * passes it to onError when the result is null, so it can describe an upload even though the
     * final request never ran.
     */
    private Integer responseCode;

    /**
     * Конструктор для загрузки фоточки
     */
    public UrlRequest(String url, ArrayList<Bitmap> attaches, String cookie) {
        // Unlike the other constructors, this one does not add the appver parameter.
        mUrl = url;
        mPost = true;
        mUrlParams = new HashMap<>();
        mCookie = cookie;
        mAttaches = attaches;
    }

    public UrlRequest(String url, boolean post) {
        mUrl = url;
        mPost = post;
        mUrlParams = new HashMap<>();
        mCookie = null;
        // Every request built with this constructor carries appver, so a GET always gets a query
        // string from getUrl.
        addUrlParam("appver", "20.6");
    }

    public UrlRequest(String url, boolean post, String cookie) {
        mUrl = url;
        mPost = post;
        mUrlParams = new HashMap<>();
        mCookie = cookie;
        addUrlParam("appver", "20.6");
    }

    /**
     * Queues each picked Image as a file Uri built from its path, marked as JPEG;
     * sendRequestImgUri may still switch it to GIF or PNG by the path's extension.
     */
    public void addImgAttachesImage(Context ctx, ArrayList<Image> atImg){
        mCtxReference = new WeakReference<>(ctx);
        if (mAttachesImageUri == null) mAttachesImageUri = new ArrayList<>();
        // A NullPointerException, for example a null list or an Image with a null path, stops the
        // loop silently. Images added before it stay queued.
        try {
            for (int i = 0; i < atImg.size(); i++) {
                this.mAttachesImageUri.add(new ImgObj(Uri.fromFile(new File(atImg.get(i).getPath())), TYPE_JPG));
            }
        } catch (NullPointerException ignored){}
    }

    /**
     * Добавляем фоточку по полученной Uri в список вложений
     */
    public void addImgAttachesImageUri(Context ctx, Uri data){
        mCtxReference = new WeakReference<>(ctx);
        if (mAttachesImageUri == null) mAttachesImageUri = new ArrayList<>();
        mAttachesImageUri.add(new ImgObj(data, TYPE_JPG));
    }

    /**
     * Same as the two-argument overload, but the caller states the type, so a GIF or PNG can be
     * marked even when its Uri path has no matching extension.
     */
    public void addImgAttachesImageUri(Context ctx, Uri data, int type){
        mCtxReference = new WeakReference<>(ctx);
        if (mAttachesImageUri == null) mAttachesImageUri = new ArrayList<>();
        mAttachesImageUri.add(new ImgObj(data, type));
    }

    /**
     * Stores a filesystem path; sendRequestVideo reads it with FileInputStream. An empty string is
     * skipped by doInBackground.
     */
    public void addVideoAttach(String fileName){
        mVideo = fileName;
    }
    /**
     * Stores a content Uri, so unlike addRecord and addVideoAttach it needs a Context to open the
     * stream later.
     */
    public void addAudioAttach(Context ctx, Uri fileName){
        mCtxReference = new WeakReference<>(ctx);
        mAudio = fileName;
    }
    public void addRecord(String file){
        mRecordFileName = file;
    }

    /**
     * Starts the AsyncTask with no arguments; doInBackground ignores its params, and all input
     * comes from the fields set beforehand.
     */
    public void exec() {
        execute();
    }

    /**
     * Событие, срабатывающее после успешной загрузки данных
     */
    private void onComplete(JSONObject json) {
        // Called on the main thread from onPostExecute only after the body parsed as JSON.
        if (mRe != null) mRe.onComplete(json);
    }

    public void addEventHandler(IRequestEvent re){
        mRe = re;
    }

    /**
     * Асинхронный запрос
     */
    @Override
    protected byte[] doInBackground(String... params) {
        try {
            // When no attachment is set, control goes straight to sendRequest.
            if(mAttaches != null || mAttachesImageUri != null || mVideo != null || mAudio != null || mRecordFileName != null) {
                JSONObject jsonObject = null;
                if (mAttaches != null) {
                    for (int i = 0; i < mAttaches.size(); i++) {
                        jsonObject = sendRequestImgBM(mAttaches.get(i));
                        if (jsonObject != null) {
                            if (jsonObject.has("name")) {
                                try {
                                    // An upload that returns no JSON or no "name" leaves a gap in
                                    // the aimg indices. For example, three bitmaps whose second
                                    // upload fails produce aimg[0] and aimg[2] only.
                                    mUrlParams.put("aimg["+i+"]", jsonObject.getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if(mAttachesImageUri != null){
                    // Indices restart at 0 here. If both bitmaps and URI images are queued,
                    // aimg[0] from this loop replaces the bitmap entry with the same index in
                    // mUrlParams.
                    for (int i = 0; i < mAttachesImageUri.size(); i++) {
                        jsonObject = sendRequestImgUri(mAttachesImageUri.get(i));
                        if (jsonObject != null) {
                            if (jsonObject.has("name")) {
                                try {
                                    mUrlParams.put("aimg["+i+"]", jsonObject.getString("name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                if(mVideo != null && !mVideo.equals("")) {
                    jsonObject = sendRequestVideo(mVideo);
                    if (jsonObject != null) {
                        try {
                            // A response without "name" throws JSONException here. It is printed,
                            // and the request continues without the video parameter.
                            mUrlParams.put("video", jsonObject.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if(mAudio != null) {
                    jsonObject = sendRequestAudio(mAudio);
                    if (jsonObject != null) {
                        try {
                            mUrlParams.put("record", jsonObject.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Audio and the recorded file both write the "record" key; when both are set, this
                // later value replaces the audio one.
                if(mRecordFileName != null && !mRecordFileName.equals("")) {
                    jsonObject = sendRequestRecord(mRecordFileName);
                    if (jsonObject != null) {
                        try {
                            mUrlParams.put("record", jsonObject.getString("name"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Runs after the uploads so that their returned names are already in mUrlParams when
            // the parameter string is built.
            return sendRequest();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Отправляем на сервер Bitmap
     */
    private JSONObject sendRequestImgBM(Bitmap bitmap) throws IOException {
        // Uploads a Bitmap as a single multipart field "img" to the image endpoint and returns the
        // server's JSON reply, or null on a null bitmap, a non-200 status, an empty body or
        // unparseable JSON.
        if(bitmap == null) return null;
        String targetUrl = DOMAIN + "/api/action/upload_img.php";

        int bytesRead;
        byte[] buffer;
        int maxBufferSize = 100*1024;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        // The boundary must match the one in the Content-Type header below. Each part opens with
        // "--*****" and the body ends with "--*****--".
        String boundary =  "*****";

        URL url = new URL(targetUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        if(mCookie != null) httpUrlConnection.setRequestProperty("Cookie", "u=" + mCookie);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDefaultUseCaches(false);
        // Four minutes to read the reply and forty seconds to connect. The same values are used by
        // every request in this class.
        httpUrlConnection.setReadTimeout(240000);
        httpUrlConnection.setConnectTimeout(40000);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        // Chunked streaming sends the body in 1024-byte chunks without first knowing its length,
        // which the file-streaming uploads rely on.
        httpUrlConnection.setChunkedStreamingMode(1024);
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpUrlConnection.setRequestProperty("platform", PLATFORM);
        httpUrlConnection.setRequestProperty("version", "20.6");

        DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

        request.writeBytes(twoHyphens + boundary + lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + "img.jpg" + "\"" + lineEnd);
        request.writeBytes("Content-Type: image/jpeg" + lineEnd);
        // The empty line ends the part headers; the bytes after it are the file content.
        request.writeBytes(lineEnd);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // The whole bitmap is encoded in memory at JPEG quality 100 before writing, so memory use
        // grows with the image size.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        request.write(byteArray);

        request.writeBytes(lineEnd);
        request.flush();
        // Closing delimiter, boundary plus two trailing hyphens, which ends the multipart body.
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        // Stored before getInputStream. For error statuses getInputStream throws IOException,
        // which propagates to doInBackground, and this code is what onError then receives.
        responseCode = httpUrlConnection.getResponseCode();

        InputStream responseStream = httpUrlConnection.getInputStream();
        if(httpUrlConnection.getResponseCode() == 200) {
            // The reply is read in 100 KB blocks into memory until read returns 0 or -1, then
            // decoded with the platform charset.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            buffer = new byte[maxBufferSize];
            while ((bytesRead = responseStream.read(buffer)) > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);
            byteArrayOutputStream.close();

            if (!byteArrayOutputStream.toString().isEmpty()) {
                try {
                    return new JSONObject(byteArrayOutputStream.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    /**
     * Отправляем на сервер аудио по полученной Uri
     */
    JSONObject sendRequestAudio(Uri path) throws IOException {
        // Streams audio from a content Uri as the multipart field "audio", labeled audio/mpeg. It
        // returns the parsed reply, or null when the Uri is null, the Context is gone, the stream
        // cannot be opened or the reply is not usable JSON.
        if(path == null) return null;
        String targetUrl = DOMAIN + "/api/action/upload_audio.php";

        int bytesRead, bytesAvailable, bufferSize;
        byte[] buffer;
        int maxBufferSize = 100*1024;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        URL url = new URL(targetUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        if(mCookie != null) httpUrlConnection.setRequestProperty("Cookie", "u=" + mCookie);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDefaultUseCaches(false);
        httpUrlConnection.setReadTimeout(240000);
        httpUrlConnection.setConnectTimeout(40000);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setChunkedStreamingMode(1024);
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpUrlConnection.setRequestProperty("platform", PLATFORM);
        httpUrlConnection.setRequestProperty("version", "20.6");

        DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

        request.writeBytes(twoHyphens + boundary + lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"audio\";filename=\"" + "audio.mp3" + "\"" + lineEnd);
        request.writeBytes("Content-Type: audio/mpeg" + lineEnd);
        request.writeBytes(lineEnd);

        // The min of two equal values always gives 8192, the copy buffer size for the audio
        // stream.
        bytesAvailable = 8192;
        bufferSize = Math.min(bytesAvailable, 8192);
        buffer = new byte[bufferSize];

        // The headers are already on the wire at this point; returning null here ends the upload
        // without the closing boundary.
        Context ctx = mCtxReference.get();
        if(ctx == null) return null;
        InputStream file;
        try {
            // openInputStream may return null; the next read then throws NullPointerException,
            // which the catch turns into a null result, as it does with a SecurityException from a
            // Uri the app may not read.
            file = ctx.getContentResolver().openInputStream(path);
            while ((bytesRead = file.read(buffer, 0, bufferSize)) > 0) {
                request.write(buffer, 0, bytesRead);
                // Flushing after each 8 KB block pushes data out through the chunked stream
                // instead of holding the file in memory.
                request.flush();
            }
            file.close();
        } catch (java.lang.SecurityException | NullPointerException ignored) {
            return null;
        }

        request.writeBytes(lineEnd);
        request.flush();
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        responseCode = httpUrlConnection.getResponseCode();

        InputStream responseStream = httpUrlConnection.getInputStream();
        if(httpUrlConnection.getResponseCode() == 200) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            buffer = new byte[maxBufferSize];
            while ((bytesRead = responseStream.read(buffer)) > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);
            byteArrayOutputStream.close();

            // Unlike the other uploads, a JSONException here is dropped without printing, and the
            // method returns null.
            if (byteArrayOutputStream.toString().isEmpty()) return null;
            try {
                return new JSONObject(byteArrayOutputStream.toString());
            } catch (JSONException ignored) {
            }
        }

        return null;

    }

    /**
     * Отправляем на сервер изображение по полученной Uri
     */
    private JSONObject sendRequestImgUri(ImgObj obj) throws IOException {
        // The type is decided in priority order. A GIF mark wins, then ".gif" anywhere in the
        // path, then a PNG mark, then ".png", and JPEG otherwise. For example, a Uri marked
        // TYPE_JPG with path ".../photo.png" is sent as PNG, while a TYPE_PNG Uri whose path
        // contains ".gif" goes as GIF.
        if(obj == null) return null;
        int type = TYPE_JPG;
        if(obj.mType == TYPE_GIF) type = TYPE_GIF;
        else if(obj.mImg.getPath().contains(".gif")) type = TYPE_GIF;
        else if(obj.mType == TYPE_PNG) type = TYPE_PNG;
        else if(obj.mImg.getPath().contains(".png")) type = TYPE_PNG;
        // Only GIFs use their own endpoint; PNG and JPEG both go to the image endpoint.
        String targetUrl = DOMAIN + (type == TYPE_GIF ? "/api/action/upload_gif.php" : "/api/action/upload_img.php");

        int bufferSize;
        int maxBufferSize = 100*1024;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        URL url = new URL(targetUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        if(mCookie != null) httpUrlConnection.setRequestProperty("Cookie", "u=" + mCookie);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDefaultUseCaches(false);
        httpUrlConnection.setReadTimeout(240000);
        httpUrlConnection.setConnectTimeout(40000);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setChunkedStreamingMode(1024);
        httpUrlConnection.setRequestProperty("platform", PLATFORM);
        httpUrlConnection.setRequestProperty("version", "20.6");
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

        DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

        request.writeBytes(twoHyphens + boundary + lineEnd);
        if(type == TYPE_PNG) {
            request.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + "img.png" + "\"" + lineEnd);
            // These Content-Type lines have no line end of their own; the two lineEnd writes below
            // finish the header line and add the blank line that starts the part body.
            request.writeBytes("Content-Type: image/png");
        } else if(type == TYPE_GIF) {
            request.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + "img.gif" + "\"" + lineEnd);
            request.writeBytes("Content-Type: image/gif");
        } else {
            request.writeBytes("Content-Disposition: form-data; name=\"img\";filename=\"" + "img.jpg" + "\"" + lineEnd);
            request.writeBytes("Content-Type: image/jpeg");
        }
        request.writeBytes(lineEnd);
        request.writeBytes(lineEnd);

        byte[] buffer;
        InputStream file;
        Bitmap image;
        try {
            // GIF and PNG bytes are copied from the stream unchanged in 8 KB blocks. If the
            // Context has been collected, mCtxReference.get() yields null and the resulting
            // NullPointerException is caught, making the result null.
            if(type == TYPE_GIF || type == TYPE_PNG) {
                    // GIF и PNG отправляем как есть, без пережатия
                    bufferSize = 8192;
                    buffer = new byte[bufferSize];
                    int bytesRead;
                    file = mCtxReference.get().getContentResolver().openInputStream(obj.mImg);
                    assert file != null;
                    while ((bytesRead = file.read(buffer, 0, bufferSize)) > 0) {
                        request.write(buffer, 0, bytesRead);
                        request.flush();
                    }
                    file.close();
            } else {
                ByteArrayOutputStream stream;
                byte[] byteArray;
                stream = new ByteArrayOutputStream();
                Context ctx = mCtxReference.get();
                if(ctx == null) return null;
                // Any other type is decoded through HandleImage.handleSamplingAndRotationBitmap
                // with 2048 by 2048 bounds and re-encoded as JPEG, so the uploaded bytes are not
                // the original file.
                image = HandleImage.handleSamplingAndRotationBitmap(ctx, obj.mImg, 2048, 2048);
                assert image != null;
                image.compress(Bitmap.CompressFormat.JPEG, 100, stream); //100 за качество отправки
                byteArray = stream.toByteArray();
                request.write(byteArray);
            }
        } catch (NullPointerException e){
            return null;
        }

        request.writeBytes(lineEnd);
        request.flush();
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        responseCode = httpUrlConnection.getResponseCode();

        InputStream responseStream = httpUrlConnection.getInputStream();
        if(httpUrlConnection.getResponseCode() == 200) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer1 = new byte[maxBufferSize];
            int bytesRead;
            while ((bytesRead = responseStream.read(buffer1)) > 0) byteArrayOutputStream.write(buffer1, 0, bytesRead);
            byteArrayOutputStream.close();

            if (!byteArrayOutputStream.toString().isEmpty()) {
                try {
                    return new JSONObject(byteArrayOutputStream.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    /**
     * Отправляем на сервер голосовое сообщение
     */
    private JSONObject sendRequestRecord(String fname) throws IOException {
        // Uploads the local file at fname as the field "record", labeled audio/aac. It returns the
        // parsed reply, or null when the file does not exist or the reply is unusable.
        String targetUrl = DOMAIN + "/api/action/upload_record.php";

        int bytesRead;
        byte[] buffer;
        int bufferSize;
        int maxBufferSize = 100*1024;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        URL url = new URL(targetUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        if(mCookie != null) httpUrlConnection.setRequestProperty("Cookie", "u=" + mCookie);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDefaultUseCaches(false);
        httpUrlConnection.setReadTimeout(240000);
        httpUrlConnection.setConnectTimeout(40000);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setChunkedStreamingMode(1024);
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpUrlConnection.setRequestProperty("platform", PLATFORM);
        httpUrlConnection.setRequestProperty("version", "20.6");

        DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

        request.writeBytes(twoHyphens + boundary + lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"record\";filename=\"" + "record.aac" + "\"" + lineEnd);
        request.writeBytes("Content-Type: audio/aac" + lineEnd);
        request.writeBytes(lineEnd);

        File file = new File(fname);
        // The existence check runs after the part headers are written, so a missing file leaves
        // the request body unfinished and returns null.
        if(file.exists()) {
            bufferSize = 8192;
            buffer = new byte[bufferSize];
            InputStream f = new FileInputStream(file);
            while ((bytesRead = f.read(buffer, 0, bufferSize)) > 0) {
                request.write(buffer, 0, bytesRead);
                request.flush();
            }
            f.close();

        } else return null;

        request.writeBytes(lineEnd);
        request.flush();
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        responseCode = httpUrlConnection.getResponseCode();

        InputStream responseStream = httpUrlConnection.getInputStream();
        if(httpUrlConnection.getResponseCode() == 200) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            buffer = new byte[maxBufferSize];
            while ((bytesRead = responseStream.read(buffer)) > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);
            byteArrayOutputStream.close();

            if (!byteArrayOutputStream.toString().isEmpty()) {
                try {
                    return new JSONObject(byteArrayOutputStream.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    /**
     * Отправляем на сервер видео
     */
    private JSONObject sendRequestVideo(String fname) throws IOException {
        // Same flow as sendRequestRecord, sending the file at fname as the field "video" with type
        // video/mp4 to the video endpoint.
        String targetUrl = DOMAIN + "/api/action/upload_video.php";

        int bytesRead;
        byte[] buffer;
        int bufferSize;
        int maxBufferSize = 100*1024;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";

        URL url = new URL(targetUrl);
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        if(mCookie != null) httpUrlConnection.setRequestProperty("Cookie", "u=" + mCookie);
        httpUrlConnection.setUseCaches(false);
        httpUrlConnection.setDefaultUseCaches(false);
        httpUrlConnection.setReadTimeout(240000);
        httpUrlConnection.setConnectTimeout(40000);
        httpUrlConnection.setRequestMethod("POST");

        httpUrlConnection.setDoInput(true);
        httpUrlConnection.setDoOutput(true);
        httpUrlConnection.setChunkedStreamingMode(1024);
        httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
        httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
        httpUrlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        httpUrlConnection.setRequestProperty("platform", PLATFORM);
        httpUrlConnection.setRequestProperty("version", "20.6");

        DataOutputStream request = new DataOutputStream(httpUrlConnection.getOutputStream());

        request.writeBytes(twoHyphens + boundary + lineEnd);
        request.writeBytes("Content-Disposition: form-data; name=\"video\";filename=\"" + "video.mp4" + "\"" + lineEnd);
        request.writeBytes("Content-Type: video/mp4" + lineEnd);
        request.writeBytes(lineEnd);

        File file = new File(fname);
        // A missing file returns null before the closing boundary. doInBackground then sends the
        // final request without the video parameter.
        if(file.exists()) {
            bufferSize = 8192;
            buffer = new byte[bufferSize];
            InputStream f = new FileInputStream(file);
            while ((bytesRead = f.read(buffer, 0, bufferSize)) > 0) {
                request.write(buffer, 0, bytesRead);
                request.flush();
            }
            f.close();

        } else return null;

        request.writeBytes(lineEnd);
        request.flush();
        request.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

        request.flush();
        request.close();

        responseCode = httpUrlConnection.getResponseCode();

        InputStream responseStream = httpUrlConnection.getInputStream();
        if(httpUrlConnection.getResponseCode() == 200) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            buffer = new byte[maxBufferSize];
            while ((bytesRead = responseStream.read(buffer)) > 0) byteArrayOutputStream.write(buffer, 0, bytesRead);
            byteArrayOutputStream.close();

            if (!byteArrayOutputStream.toString().isEmpty()) {
                try {
                    return new JSONObject(byteArrayOutputStream.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;

    }

    /**
     * Проверка связи и получение ответа сервера
     */
    private byte[] sendRequest() throws IOException {
        // Makes the final request and returns the raw body, or null. Up to
        // WAITING_FOR_INTERNET_TRYING_COUNT attempts are made, but only UnknownHostException
        // causes a retry, after a 1000 ms sleep: with no DNS at all, attempts 1 to 5 each fail and
        // sleep, and the sixth pass returns null. Any other IOException, a non-200 status or a bad
        // argument returns null at once.
        String surl = getUrl();
        InputStream is = null;
        ByteArrayOutputStream buff = new ByteArrayOutputStream();
        boolean error = true;
        URL url = new URL(DOMAIN + surl);
        // The URL is rebuilt with port 443 set explicitly; getFile keeps both the path and any
        // query string appended by getUrl.
        URL urlWithPort = new URL(url.getProtocol(), url.getHost(), 443, url.getFile());

        int trying = 0;

        while (error) {
            trying++;
            if (trying > WAITING_FOR_INTERNET_TRYING_COUNT) return null;
            // A fresh connection is opened on every attempt, and the finally block disconnects it
            // whether the attempt returns, throws or retries.
            HttpURLConnection urlConnection = (HttpURLConnection) urlWithPort.openConnection();
            try {
                if (mCookie != null) urlConnection.setRequestProperty("Cookie", "u=" + mCookie);
                urlConnection.setUseCaches(false);
                urlConnection.setDefaultUseCaches(false);
                urlConnection.setRequestProperty("Cache-Control", "no-cache");
                urlConnection.setReadTimeout(240000);
                urlConnection.setConnectTimeout(40000);
                urlConnection.setRequestProperty("platform", PLATFORM);
                urlConnection.setRequestProperty("version", "20.6");

                // For POST the URL-encoded parameter string is written as a UTF-8 body. No
                // Content-Type header is set here, so the connection's default for a POST body
                // applies.
                if (mPost) {
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    OutputStream os = urlConnection.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, StandardCharsets.UTF_8));
                    writer.write(getUrlParamString());

                    writer.flush();
                    writer.close();
                    os.close();
                }

                // Recorded before getInputStream because an error status makes getInputStream
                // throw, and onPostExecute still needs the code.
                responseCode = urlConnection.getResponseCode();

                    is = urlConnection.getInputStream();
                // Any 2xx status other than 200 also counts as a failure and yields null.
                if (urlConnection.getResponseCode() != 200) {
                    return null;
                }

                int bytesRead;
                byte[] buffer = new byte[100 * 1024];
                while ((bytesRead = is.read(buffer)) > 0) {
                    buff.write(buffer, 0, bytesRead);
                }
                buff.close();

                // The return on the next line leaves the loop anyway; this flag only ends it when
                // an attempt completes without returning.
                error = false;

                return buff.toByteArray();

            } catch (UnknownHostException e) {
                e.printStackTrace();
                try {
                    Thread.sleep(WAITING_FOR_INTERNET_SLEEP_TIMEOUT);
                } catch (InterruptedException ignored) {
                }
            } catch (ArrayIndexOutOfBoundsException | IOException | IllegalArgumentException e) {
                return null;
            } finally {
                urlConnection.disconnect();
            }
        }
        return null;
    }

    /**
     * Событие после выполнения запроса в сервер
     */
    @Override
    protected void onPostExecute(byte[] result) {
        // On the main thread: a non-null body is decoded with the platform charset and given to
        // onComplete when it is valid JSON. An empty body or invalid JSON calls neither onComplete
        // nor onError. A null result reports the stored responseCode, which is still null if no
        // response was ever received.
        try {
            if (result != null) {
                String res = new String(result);
                if (!res.isEmpty()) {
                    try {
                        onComplete(new JSONObject(res));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (mRe != null) mRe.onError(responseCode);
            }
        } catch (java.lang.OutOfMemoryError ignore){
            if (mRe != null) mRe.onError(0);
        }
    }

    /**
     * Если передан не POST запрос, то получить адрес с get параметрами
     */
    private String getUrl() {
        // Если это не post запрос
        if (!mPost) {
            // Проверяем, есть ли get параметры
            if (mUrlParams != null && mUrlParams.size() > 0) {
                // Добавляем get параметры к ссылке
                try {
                    // For example, params {appver=20.6, id=5} and path "/api/x.php" give
                    // "/api/x.php?appver=20.6&id=5", with the pair order set by HashMap iteration.
                    mUrl += "?" + getUrlParamString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return mUrl;
    }

    /**
     * Добавляем параметр
     */
    public void addUrlParam(String key, String value) {
        // Values set here before exec can be overwritten by upload results using the same keys,
        // such as "video", "record" or "aimg[0]".
        mUrlParams.put(key, value);
    }

    /**
     * Joins the parameters as key=value pairs with "&", URL-encoding both sides as UTF-8 (spaces
     * become "+"). Pair order follows HashMap iteration and is not guaranteed.
     */
    private String getUrlParamString() throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mUrlParams.entrySet()) {
            if (first) first = false;
            else sb.append("&");

            try {
                // A null key or value makes URLEncoder throw NullPointerException, which is
                // printed. The "&" and any part already appended stay in the string, so a null
                // value leaves "key=" with nothing after it.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (NullPointerException e){
                e.printStackTrace();
            }
        }

        return sb.toString();
    }

}
