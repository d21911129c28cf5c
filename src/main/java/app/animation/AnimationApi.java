/*
 * Client-side calls to an animation web service, each a static method that builds one HTTP request
 * through ApiRequest and delivers the outcome to a Callback. Most calls first get an access token
 * from the AuthManager singleton and send it as a bearer Authorization header; the others send no
 * header. Results are converted by the chosen converter: plain strings, raw bytes, or JSON arrays
 * parsed into lists of AnimationInfo, DotPoint or PathPoint. Several requests tag themselves with
 * the current platform's name as an "os" field. For very large captures, exportMp4Big copies the
 * file to the server over SFTP before requesting the export.
 */
package app.animation;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.connect.converter.InputStreamInputConverter;
import com.gluonhq.connect.converter.InputStreamIterableInputConverter;
import com.gluonhq.connect.converter.JsonIterableInputConverter;
import com.gluonhq.connect.converter.StringInputConverter;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javafx.util.Pair;

import auth.AuthManager;
import result.ApiRequest;
import result.ByteArrayConverter;
import result.Callback;
import result.Result;
import result.ResponseStatus;
import result.TextConverter;

public class AnimationApi {
    /**
     * Lazily created single instance; stays null until getInstance is first called.
     */
    private static AnimationApi instance;
    
    /**
     * The instance is checked a second time inside the lock, so a thread that waited on the lock
     * does not build a second object.
     */
    public static AnimationApi getInstance() {
        if (instance == null) {
            synchronized(AnimationApi.class) {
                if (instance == null) {
                    instance = new AnimationApi();
                }
            }
        }
        return instance;
    }
    
    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private AnimationApi() {
        
    }
    
    /**
     * Multipart upload of an animation's data and its screenshot as two file parts named "ffxml"
     * and "screenshot", plus "name" and "os" text fields.
     */
    public static void addAnimation(String name, byte[] ffxml, byte[] screenshot, Callback<String> callback) {
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {
            
            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            List<Pair<String, String>> items = new ArrayList<>();
            items.add(new Pair<String, String>("name", name));
            items.add(new Pair<String, String>("os", com.gluonhq.charm.down.Platform.getCurrent().name()));
            ArrayList<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
            files.add(new Pair<String, byte[]>("ffxml", ffxml));
            files.add(new Pair<String, byte[]>("screenshot", screenshot));
            // An exception thrown while starting the upload is turned into a FAIL result carrying
            // the exception message, so the callback still gets an answer.
            try {
                ApiRequest<String> req = new ApiRequest<String>();
                req.upload("/animation/add",
                        items, files, converter,
                        header, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        });
    }
    
    /**
     * Picks the endpoint by login state: signed-in users get the token-protected list, everyone
     * else gets the list from an endpoint that needs no header.
     */
    public static void getAnimations(Callback<GluonObservableList<AnimationInfo>> callback) {
        if (AuthManager.getInstance().isLoggedIn()) {
            AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {

                // Parses the response body as a JSON array, one AnimationInfo per element.
                InputStreamIterableInputConverter<AnimationInfo> converter = new JsonIterableInputConverter<>(AnimationInfo.class);
                Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
                try {
                    ApiRequest<GluonObservableList<AnimationInfo>> req = new ApiRequest<GluonObservableList<AnimationInfo>>();
                    req.request(ApiRequest.GET, null, "/animation/getall?os=" + com.gluonhq.charm.down.Platform.getCurrent().name(), null, converter, header, callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
                }
            });
        }
        else {
            // Both branches filter by the platform name in the query string, so the server can
            // return only animations for this OS.
            InputStreamIterableInputConverter<AnimationInfo> converter = new JsonIterableInputConverter<>(AnimationInfo.class);
            try {
                ApiRequest<GluonObservableList<AnimationInfo>> req = new ApiRequest<GluonObservableList<AnimationInfo>>();
                req.request(ApiRequest.GET, null, "/keycloak/getall?os=" + com.gluonhq.charm.down.Platform.getCurrent().name(), null, converter, null, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        }
    }
    
    /**
     * Fetches an image as text from the header-less endpoint. The path is URL-encoded before it
     * goes into the query, so "a b/c.png" is sent as "a+b%2Fc.png". There is no try block here, so
     * an exception thrown while starting the request reaches the caller, not the callback.
     */
    public static void getImage(String path, Callback<String> callback) {
        String p = URLEncoder.encode(path);
        InputStreamInputConverter<String> converter = new TextConverter();
        ApiRequest<String> req = new ApiRequest<String>();
        req.request(ApiRequest.GET, null, "/keycloak/image?path="+p, null, converter, null, callback);
    }
    
    /**
     * Sends a form body such as "id=42"; a null id is concatenated as the text "id=null".
     */
    public static void addViewNum(Long id, Callback<String> callback) {
        InputStreamInputConverter<String> converter = new StringInputConverter();
        ApiRequest<String> req = new ApiRequest<String>();
        req.request(ApiRequest.POST, ApiRequest.FORM, "/keycloak/addViewNum", "id="+id, converter, null, callback);
    }
    
    /**
     * Same request shape as addViewNum, sent to the reference-count endpoint.
     */
    public static void addRefNum(Long id, Callback<String> callback) {
        InputStreamInputConverter<String> converter = new StringInputConverter();
        ApiRequest<String> req = new ApiRequest<String>();
        req.request(ApiRequest.POST, ApiRequest.FORM, "/keycloak/addRefNum", "id="+id, converter, null, callback);
    }
    
    /**
     * Uploads a screenshot with no text fields and no auth header; the server's JSON array comes
     * back as a list of DotPoint.
     */
    public static void imageToPath(byte[] screenshot, Callback<GluonObservableList<DotPoint>> callback) {
        InputStreamIterableInputConverter<DotPoint> converter = new JsonIterableInputConverter<>(DotPoint.class);
        ArrayList<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
        files.add(new Pair<String, byte[]>("screenshot", screenshot));
        try {
            ApiRequest<GluonObservableList<DotPoint>> req = new ApiRequest<GluonObservableList<DotPoint>>();
            req.upload("/keycloak/image2path", null, files, converter, null, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
        }
    }
    
    /**
     * The text is URL-encoded so spaces and '&' cannot break the form body; fontSize 24 and "Hi
     * there" give "size=24&text=Hi+there".
     */
    public static void textToPath(int fontSize, String text, Callback<GluonObservableList<PathPoint>> callback) {
        InputStreamIterableInputConverter<PathPoint> converter = new JsonIterableInputConverter<>(PathPoint.class);
        try {
            String p = URLEncoder.encode(text);
            ApiRequest<GluonObservableList<PathPoint>> req = new ApiRequest<GluonObservableList<PathPoint>>();
            req.request(ApiRequest.POST, ApiRequest.FORM, "/keycloak/text2path", "size="+fontSize+"&text="+p, converter, null, callback);
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
        }
    }
    
    /**
     * Uploads one file under the part name "file", with only a "name" field and no "os" field.
     */
    public static void uploadAnimation(String name, byte[] file, Callback<String> callback) {
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {
            
            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            List<Pair<String, String>> items = new ArrayList<>();
            items.add(new Pair<String, String>("name", name));
            ArrayList<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
            files.add(new Pair<String, byte[]>("file", file));
            try {
                ApiRequest<String> req = new ApiRequest<String>();
                req.upload("/animation/upload",
                        items, files, converter,
                        header, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        });
    }
    
    /**
     * ByteArrayConverter hands back the raw response bytes. This method has no try block, so a
     * failure while starting the request is not turned into a FAIL result.
     */
    public static void downloadAnimation(String filename, Callback<byte[]> callback) {
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {
            String p = URLEncoder.encode(filename);
            InputStreamInputConverter<byte[]> converter = new ByteArrayConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            ApiRequest<byte[]> req = new ApiRequest<byte[]>();
            req.request(ApiRequest.GET, null, "/animation/download?filename="+p, null, converter, header, callback);
        });
    }
    
    public static void deleteAnimation(String name, Callback<String> callback) {
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {

            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            try {
                // The UTF-8 overload declares a checked UnsupportedEncodingException, which is one
                // reason this request sits inside the try.
                String name2 = URLEncoder.encode(name, "UTF-8");
                ApiRequest<String> req = new ApiRequest<String>();
                req.request(ApiRequest.POST, ApiRequest.FORM, "/animation/delete", "name="+name2+"&os="+com.gluonhq.charm.down.Platform.getCurrent().name(), converter, header, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        });
    }
    
    /**
     * Joins the sound names with ';' before the token is requested: ["a","b","c"] becomes "a;b;c"
     * and an empty list gives "". A leading empty string is dropped, since s is still "" at the
     * next step, but a later one remains, so ["a","","c"] gives "a;;c".
     */
    public static void exportMp4(String name, byte[] cap, List<String> sounds, String backgroundMusic, Callback<String> callback) {
        String s = "";
        for (String sound : sounds) {
            if (s.equals("")) {
                s = sound;
            }
            else {
                s = s + ";" + sound;
            }
        }
        // s is reassigned in the loop, so the lambda needs this effectively final copy.
        String strSound = s;
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {
            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            List<Pair<String, String>> items = new ArrayList<>();
            items.add(new Pair<String, String>("name", name));
            items.add(new Pair<String, String>("os", com.gluonhq.charm.down.Platform.getCurrent().name()));
            items.add(new Pair<String, String>("sound", strSound));
            // The capture travels as a multipart file part, so here the sound list and background
            // go as plain text fields without URL encoding.
            items.add(new Pair<String, String>("background", backgroundMusic));
            ArrayList<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
            files.add(new Pair<String, byte[]>("file", cap));
            try {
                ApiRequest<String> req = new ApiRequest<String>();
                req.upload("/animation/exportmp4",
                        items, files, converter,
                        header, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        });
    }
    
    /**
     * Same request shape as uploadAnimation, sent to the audio endpoint.
     */
    public static void uploadAudio(String name, byte[] file, Callback<String> callback) {
        AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {

            InputStreamInputConverter<String> converter = new StringInputConverter();
            Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
            List<Pair<String, String>> items = new ArrayList<>();
            items.add(new Pair<String, String>("name", name));
            ArrayList<Pair<String, byte[]>> files = new ArrayList<Pair<String, byte[]>>();
            files.add(new Pair<String, byte[]>("file", file));
            try {
                ApiRequest<String> req = new ApiRequest<String>();
                req.upload("/animation/uploadAudio",
                        items, files, converter,
                        header, callback);
            } catch (Exception ex) {
                ex.printStackTrace();
                callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
            }
        });
    }
    
    /**
     * Unlike exportMp4, the capture is a File on disk and travels over SFTP, not inside the HTTP
     * request. The later form request sends only the name, os, sounds and background.
     */
    public static void exportMp4Big(File file, String name, List<String> sounds, String backgroundMusic, Callback<String> callback) {
        Session jschSession = null;
        try {
            // Upload the capture over SFTP first, then ask the server to export it
            JSch jsch = new JSch();
            // Known-hosts file comes from the animation.upload.knownhosts property, else the
            // user's ~/.ssh/known_hosts.
            jsch.setKnownHosts(System.getProperty("animation.upload.knownhosts", System.getProperty("user.home") + "/.ssh/known_hosts"));
            Properties config = new Properties();
            // With strict checking on, connect() fails unless the server's host key is already in
            // the known-hosts file.
            config.put("StrictHostKeyChecking", "yes");
            // The host name is resolved here, so the session is opened to the numeric address
            // rather than the name.
            InetAddress address = InetAddress.getByName(System.getProperty("animation.upload.host", "upload.host.example"));
            String addr = address.getHostAddress();
            // Port comes from the animation.upload.port system property, defaulting to 22.
            jschSession = jsch.getSession("sftpuser", addr, Integer.getInteger("animation.upload.port", 22));
            jschSession.setPassword(System.getProperty("animation.upload.password"));
            jschSession.setConfig(config);
            jschSession.connect();
            Channel channel = jschSession.openChannel("sftp");
            channel.connect();
            ChannelSftp channelSftp = (ChannelSftp) channel;
            String fp1 = file.getAbsolutePath();
            String fp2 = "/home/sftpuser/"+file.getName();
            // Copies the local file into the SFTP user's home directory, keeping its file name.
            // put finishes before the export request below is sent, so the file is already in
            // place when that request runs.
            channelSftp.put(fp1, fp2);
            channelSftp.exit();

            String s = "";
            for (String sound : sounds) {
                if (s.equals("")) {
                    s = sound;
                }
                else {
                    s = s + ";" + sound;
                }
            }
            // Effectively final copy of the ';'-joined list, built the same way as in exportMp4,
            // for use in the lambda.
            String strSound = s;
            AuthManager.getInstance().withAccessToken(callback, (String accessToken) -> {
                InputStreamInputConverter<String> converter = new StringInputConverter();
                Pair<String, String> header = new Pair<String, String>("Authorization", "bearer " + accessToken);
                try {
                    String name2 = URLEncoder.encode(name, "UTF-8");
                    ApiRequest<String> req = new ApiRequest<String>();
                    // Here every field is URL-encoded because it all goes into one form body; a
                    // null backgroundMusic makes encode throw, which the catch below reports as
                    // FAIL.
                    req.request(ApiRequest.POST, ApiRequest.FORM, "/animation/exportmp4big", "name="+name2+"&os="+com.gluonhq.charm.down.Platform.getCurrent().name()
                            +"&sound="+URLEncoder.encode(strSound, "UTF-8")+"&background="+URLEncoder.encode(backgroundMusic, "UTF-8"), converter, header, callback);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            callback.onFinished(new Result<>(ResponseStatus.FAIL, ex.getMessage()));
        } finally {
            // The SSH session is closed on success and on failure. Closing it does not affect the
            // export request, which needs only the file already copied.
            if (jschSession != null) {
                jschSession.disconnect();
            }
        }
    }
    
}
