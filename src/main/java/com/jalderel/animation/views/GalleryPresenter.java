/*
 * Presents the signed-in user's animation gallery and acts on the user's choices from each tile's
 * menu. Each time the view shows, it sets up the app bar and asks AnimationApi for the animation
 * list. It then rebuilds the TilePane with one tile per animation: a screenshot, the author, the
 * name, view count and date, and a context menu. Menu actions play an animation in a dialog, open
 * it in the "create" view, download and play a tutorial or video, or delete it. Downloads run on
 * worker threads that hand UI work back through Platform.runLater, and downloadFile is
 * synchronized so only one download runs at a time.
 */
package com.jalderel.animation.views;

import app.animation.AnimationInfo;
import app.animation.AnimationApi;

import com.jalderel.animation.AnimationApplication;
import com.jalderel.animation.slide.SlideContainer;
import com.gluonhq.charm.down.Platform;
import com.gluonhq.charm.down.Services;
import com.gluonhq.charm.down.plugins.ClipboardService;
import com.gluonhq.charm.down.plugins.VideoService;
import com.gluonhq.charm.glisten.afterburner.GluonPresenter;
import com.gluonhq.charm.glisten.animation.BounceInRightTransition;
import com.gluonhq.charm.glisten.application.MobileApplication;
import com.gluonhq.charm.glisten.control.Alert;
import com.gluonhq.charm.glisten.control.AppBar;
import com.gluonhq.charm.glisten.control.Dialog;
import com.gluonhq.charm.glisten.control.Toast;
import com.gluonhq.charm.glisten.mvc.View;
import com.gluonhq.charm.glisten.visual.MaterialDesignIcon;
import com.gluonhq.connect.GluonObservableList;

import locale.AppResources;

import result.ApiRequest;
import result.ResponseStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ScrollPane.ScrollBarPolicy;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.util.Duration;

public class GalleryPresenter extends GluonPresenter<AnimationApplication> {

    /**
     * Bundle used for every localized title, menu label and toast message; keys missing from it
     * throw MissingResourceException at the point of lookup.
     */
    ResourceBundle resources = AppResources.getBundle();
    
    @FXML
    private View galleryView;
    
    @FXML
    private TilePane galleryPane;
    
    /**
     * Screenshots load at this height with width 0 and preserveRatio true, so the width follows
     * the image's aspect ratio; a 1280x720 source becomes 320x180.
     */
    public static final double IMAGE_HEIGHT = 180;
        
    /**
     * 控制器初始化
     */
    public void initialize() {
        
        /**
         * 设置进入时的动画
         */
        galleryView.setShowTransitionFactory(BounceInRightTransition::new);
        
        /**
         * 当屏幕显示时的处理函数
         */
        galleryView.showingProperty().addListener((obs, oldValue, newValue) -> {
            // The listener also fires when the view hides (newValue false); only showing rebuilds
            // the app bar and reloads the data.
            if (newValue) {
                AppBar appBar = MobileApplication.getInstance().getAppBar();
            
                // The nav button opens the application drawer, replacing any back arrow.
                appBar.setNavIcon(MaterialDesignIcon.MENU.button(e -> 
                    MobileApplication.getInstance().getDrawer().open()));
            
                appBar.setTitleText(resources.getString("drawer.homeItem.title"));
            
                // The ADD button starts a fresh animation in the "create" view.
                appBar.getActionItems().add(MaterialDesignIcon.ADD.button(e -> {
                    // Optional.get() throws NoSuchElementException if no view is registered under
                    // "create".
                    View createView = MobileApplication.getInstance().retrieveView("create").get();
                    /**
                     * 创建屏幕显示时新建动画
                     */
                    createView.onShownProperty().set(ev -> {
                        // The handler removes itself first, so it runs once; later showings of the
                        // create view, such as from openAnimation, keep their loaded content
                        // instead of being reset to a new animation.
                        createView.onShownProperty().set(null);
                        PrimaryPresenter.SLIDE_CONTAINER.newAnimation();
                    });
                    // The switch happens after the handler is installed, so the handler is in
                    // place when the create view first reports it is shown.
                    MobileApplication.getInstance().switchView("create");
                }));
            
                appBar.getActionItems().add(MaterialDesignIcon.SEARCH.button(e -> {
                }));

                // Reloading on every showing refreshes the tiles after returning from other views,
                // including after an animation was created.
                reloadData();
            }
        });       
    }
    
    /**
     * 重新加载数据
     */
    private void reloadData() {
        
       // The callback checks the response in the same order as openAnimation, playAnimation and
       // deleteAnimation. A null response, FAIL and NOTLOGIN each show a toast and stop; NOTLOGIN
       // also sends the user to the "home" view.
       AnimationApi.getInstance().getAnimations(response -> {
            
            if (response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            
            if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) { 
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
            
            // The data list is walked twice: once to start every image download, then again to
            // build the tiles.
            GluonObservableList<AnimationInfo> data = response.getData();
            
            /**
             * 动画名称到截图的映射
             */
            Map<String, Image> imageCollection = new HashMap<>();
        
            /**
             * 为每个动画创建截图，图片在后台加载
             */
            for (AnimationInfo animation : data) {
                // The whole screenshot path is URL-encoded before it is appended, so its slashes
                // become %2F; the server side must accept that form.
                String url = ApiRequest.getImageBaseUrl() + URLEncoder.encode(animation.getScreenshot());
                // The last argument is backgroundLoading=true, so the constructor returns at once
                // and each ImageView fills in when its download finishes. Keys are animation
                // names, so when two animations share a name, the later one's screenshot is shown
                // on both tiles.
                imageCollection.put(animation.getName(), new Image(url, 0, IMAGE_HEIGHT, true, true, true));
            }
            
            /**
             * 移除现有所有的Node
             */
            galleryPane.getChildren().clear();
            
            // Children were cleared just above, so each reload replaces the tiles rather than
            // appending to them.
            for (AnimationInfo item : data) {
                /**
                 * 用户信息
                 */
                VBox vLeft = new VBox();
                // Left column: a generic account icon above the author's username.
                vLeft.getChildren().addAll(
                        MaterialDesignIcon.ACCOUNT_CIRCLE.graphic(),
                        new Label(item.getUsername())
                );
                
                /**
                 * 动画名称
                 */
                Label name = new Label(item.getName());
                // Inline CSS fixes the title font family and makes the title 14pt.
                name.setStyle("-fx-font-family: \"Microsoft YaHei\";" +
                        "-fx-font-size: 14pt ;");
                
                /**
                 * 动画简介信息
                 */
                Label desc = new Label( item.getViewNum() + 
                                        resources.getString("animation.listview.title") +
                                        item.getCreatetime().substring(0, 10)
                                      );
                // The description label built just above joins the view count, a localized caption
                // and the first ten characters of createtime; that is the date part of a timestamp
                // such as yyyy-MM-dd HH:mm:ss. A createtime shorter than ten characters makes
                // substring throw.
                VBox vRight = new VBox();
                vRight.getChildren().addAll(name, desc);
                
                // Insets are top, right, bottom, left: 10px vertically and 30px on each side.
                vRight.setPadding(new Insets(10, 30, 10, 30));
                
                // Each tile gets its own menu. Every handler hides the menu before acting, using
                // values captured from this item.
                ContextMenu contextMenu = new ContextMenu();
                MenuItem play = new MenuItem(resources.getString("animation.listview.play"));
                MenuItem open = new MenuItem(resources.getString("animation.listview.open"));
                MenuItem delete = new MenuItem(resources.getString("animation.listview.delete"));
                play.setOnAction(e -> { contextMenu.hide(); playAnimation(item.getId(), item.getFfxml());});
                open.setOnAction(e -> { contextMenu.hide(); openAnimation(item.getId(), item.getFfxml(), item.getName()); });
                delete.setOnAction(e -> { contextMenu.hide(); deleteAnimation(item); });
                // Play and open are always offered; download, tutorial and delete are added only
                // under the conditions below, in that order.
                contextMenu.getItems().addAll(play, open);
                
                // Download appears only when the video path is non-blank after trimming.
                if (item.getVideo() != null && !item.getVideo().trim().equals("")) {
                    MenuItem downloadVideo = new MenuItem("下载视频");
                    downloadVideo.setOnAction(e -> { 
                                                     contextMenu.hide(); 
                                                     downloadVideo(item.getId(), item.getName(), item.getVideo());
                    });
                    contextMenu.getItems().add(downloadVideo);
                }
                
                // The tutorial entry uses the same non-blank test on the help path that
                // helpAnimation repeats.
                if (item.getHelp() != null && !item.getHelp().trim().equals("") ) {
                    MenuItem help = new MenuItem(resources.getString("animation.listview.teach"));
                    help.setOnAction(e -> { 
                                            contextMenu.hide(); 
                                            helpAnimation(item.getId(), 
                                                          item.getName(), 
                                                          item.getHelp()
                                                         );
                    });
                    contextMenu.getItems().add(help);
                }
                
                // Delete is offered only for items whose type is 1.
                if (item.getType() == 1) {
                    contextMenu.getItems().add(delete);
                }
                                
                /**
                 * 点击更多
                 */
                Node more = MaterialDesignIcon.MORE_VERT.graphic();
                // The menu opens at the click's screen coordinates, anchored to the "more" icon.
                more.setOnMouseClicked(e -> contextMenu.show(more, e.getScreenX(), e.getScreenY()));
                
                
                /**
                 * 合并用户信息、动画信息和更多按钮信息
                 */
                HBox hLower = new HBox();
                hLower.getChildren().addAll(vLeft, vRight, more);
                
                /**
                 * 制作动画截图
                 */
                ImageView imageView = new ImageView();
                // The image is looked up by name in the map filled above; a missing key leaves the
                // ImageView empty.
                imageView.setImage(imageCollection.get(item.getName()));

                /**
                 * 合并动画截图和动画用户及更多按钮信息窗口
                 */
                VBox vBox = new VBox();
                // This id is how deleteAnimation later finds and removes the tile.
                vBox.setId("animation_imageview_" + item.getId());
                vBox.getChildren().addAll(imageView, hLower);
                
                /**
                 * 放入到画廊面板中
                 */
                galleryPane.getChildren().add(vBox);
            }
        });     
    }
    
    /**
     * Shows a dialog with a spinner and fetches the tutorial video into the private assets folder
     * on a worker thread. A file already on disk is reused without downloading; then playVideo
     * replaces the spinner.
     */
    private void helpAnimation(Long id, String name, String help) {
        
        if (help == null || help.trim().equals("")) {
            return;
        }
        Dialog dialog = new Dialog(true);
        dialog.setTitleText(resources.getString("dialog.help.title"));
        
        ProgressIndicator progress = new ProgressIndicator();
        VBox vBox = new VBox(progress);
        vBox.setAlignment(Pos.CENTER);
        dialog.setContent(vBox);
        
        Button close = new Button(resources.getString("dialog.close"));
        close.setOnAction(e -> dialog.hide());
        dialog.getButtons().addAll(close);
        
        // The worker starts only once the dialog is shown, because showAndWait blocks this caller
        // until the dialog hides.
        dialog.setOnShown(e -> new Thread(() -> {
            
            // The file name is built from character codes so that any name becomes a plain file
            // name; "Hi" becomes "72-105.mp4".
            String filename = toAscii(name) + ".mp4";
            File helpFile= getAssetFile(filename);
            if (helpFile == null) {
                Alert alert = new Alert(AlertType.ERROR, "写磁盘失败");
                // Alerts are shown through runLater because this code runs on the worker thread,
                // not the FX thread.
                javafx.application.Platform.runLater(alert::showAndWait);
                return;
            }
            // Short-circuit: downloadFile runs only when the file is missing, and it is given no
            // second copy.
            if (!helpFile.exists() && !downloadFile(helpFile, help, null)) {
                Alert alert = new Alert(AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                javafx.application.Platform.runLater(alert::showAndWait);
                return;
            }
            
            playVideo(dialog, vBox, helpFile);
        }).start());
        dialog.showAndWait();    
    }
    
    /**
     * Same flow as helpAnimation, but the file is named after the raw animation name. A copy is
     * also written to the root directory, and the dialog adds buttons to copy the address and to
     * force a re-download.
     */
    private void downloadVideo(Long id, String name, String video) {
        
        if (video == null || video.trim().equals("")) {
            return;
        }
        Dialog dialog = new Dialog(true);
        dialog.setTitleText("下载视频");
        
        ProgressIndicator progress = new ProgressIndicator();
        VBox vBox = new VBox(progress);
        vBox.setAlignment(Pos.CENTER);
        dialog.setContent(vBox);
        
        // 复制地址
        Button copyURL = new Button("复制地址");
        // The copy button uses the ClipboardService plugin on Android and the JavaFX system
        // clipboard elsewhere. The success toast is shown even when the Android service is absent.
        copyURL.setOnAction(e -> {
            
            if (Platform.isAndroid()) {
                Services.get(ClipboardService.class).ifPresent(cbs -> {
                    cbs.setContent("http://www.video-host.example/video/p?path=" + video);
                });
            } else {
                // plain text
                final Clipboard clipboard = Clipboard.getSystemClipboard();
                final ClipboardContent content = new ClipboardContent();
                content.putString("http://www.video-host.example/video/p?path=" + video);
                clipboard.setContent(content);
            }
            Toast tst = new Toast("复制成功");
            tst.show();
        });
        
        // 重新下载
        Button dowload = new Button("重新下载");
        // Re-download always calls downloadFile, which deletes both existing files before
        // fetching, unlike the on-shown path below.
        dowload.setOnAction(e -> new Thread(() -> {
            
            String filename = name + ".mp4";
            File videoFile = getAssetFile(filename);
            if (videoFile == null) {
                Alert alert = new Alert(AlertType.ERROR, "写磁盘失败");
                javafx.application.Platform.runLater(alert::showAndWait);
                return;
            }
            // The second copy goes to the application root directory and is written in the same
            // read loop as the asset file.
            File copyFile = new File(AnimationApplication.getRootDir(), filename);
            boolean result = downloadFile(videoFile, video, copyFile);
            if (result) {
                playVideo(dialog, vBox, videoFile);
            } else {
                Alert alert = new Alert(AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                javafx.application.Platform.runLater(alert::showAndWait);
            }
        }).start());
        
        Button close = new Button(resources.getString("dialog.close"));
        close.setOnAction(e -> dialog.hide());
        dialog.getButtons().addAll(copyURL, dowload, close);
        
        // Initial load: download only when the asset file is missing, so the root-directory copy
        // is written only when a download actually happens.
        dialog.setOnShown(e -> new Thread(() -> {
            
            String filename = name + ".mp4";
            File videoFile= getAssetFile(filename);
            if (videoFile == null) {
                Alert alert = new Alert(AlertType.ERROR, "写磁盘失败");
                javafx.application.Platform.runLater(alert::showAndWait);
                return;
            }
            if (!videoFile.exists()) {
                File copyFile = new File(AnimationApplication.getRootDir(), filename);
                if (!downloadFile(videoFile, video, copyFile)) {
                    Alert alert = new Alert(AlertType.INFORMATION, "下载失败，请重启APP后再试。");
                    javafx.application.Platform.runLater(alert::showAndWait);
                    return;
                }
            }
            playVideo(dialog, vBox, videoFile);
        }).start());
        dialog.showAndWait();    
    }
    
    /**
     * Returns the target file in an "assets" folder under the private directory, creating the
     * folder with mkdir. mkdir makes one level, so the private directory must already exist.
     * Returns null when the folder cannot be made, is not writable, or the name is not plain;
     * callers report null as a disk-write failure.
     */
    private File getAssetFile(String filename) {
        
        File videoFile = new File(AnimationApplication.getPrivateDir().getAbsolutePath() + "/assets");
        boolean flag = videoFile.exists();
        if (!videoFile.exists()) {
            flag = videoFile.mkdir();
        }
        if (flag && videoFile.canWrite() && isPlainFileName(filename)) {
            File helpFile =  new File(videoFile, filename);   
            return helpFile;
        }
        return null;
    }
    
    /**
     * Accepts only a single path component. File.getName keeps the last component, so "a/b.mp4"
     * yields "b.mp4", does not match the input and is rejected; null, empty, "." and ".." are
     * rejected outright.
     */
    private boolean isPlainFileName(String filename) {
        return filename != null && !filename.isEmpty()
                && !filename.equals(".") && !filename.equals("..")
                && new File(filename).getName().equals(filename);
    }
    
    /**
     * Always posts to the FX thread because its callers are worker threads; clearing the box
     * removes the spinner in either branch.
     */
    private void playVideo(Dialog dialog, VBox vBox, File videoFile) {
        javafx.application.Platform.runLater(() -> {
            vBox.getChildren().clear();
            // On desktop the video plays inside the dialog, and hiding the dialog stops the
            // player.
            if (Platform.isDesktop()) {
                Media sound = new Media(videoFile.toURI().toString());
                MediaPlayer mediaPlayer = new MediaPlayer(sound);
                MediaView viewer = new MediaView(mediaPlayer);
                viewer.setPreserveRatio(true);
                vBox.getChildren().add(viewer);
                mediaPlayer.play();
                dialog.setOnHidden(e -> {
                    if (mediaPlayer != null) { 
                        mediaPlayer.stop();
                    }
                } );
            } else {
                // 使用VideoService播放视频
                Services.get(VideoService.class).ifPresent(vs -> {
                    vs.setControlsVisible(true);
                    vs.setFullScreen(true);
                    vs.getPlaylist().clear();
                    // Android receives the bare file name; other platforms receive the URI with
                    // "file:" stripped, so "file:/x/a.mp4" becomes "/x/a.mp4".
                    vs.getPlaylist().add(Platform.isAndroid() ? videoFile.getName() : videoFile.toURI().toString().replace("file:", ""));
                    vs.setCurrentIndex(0);
                    vs.show();
                    vs.play();
                });
                // Hiding the dialog stops and hides the service player, whatever it is playing at
                // the time.
                dialog.setOnHidden(e -> {
                    Services.get(VideoService.class).ifPresent(vs -> {
                        vs.stop();
                        vs.hide();
                    });
                 });
            }
        });
    }
    
    /**
     * Synchronized on the presenter, so help, video and re-download threads download one at a
     * time. Old target and copy files are deleted first; a failed delete shows a toast and returns
     * false before any network access.
     */
    private synchronized boolean downloadFile(File videoFile, String remoteUrl, File copyFile) {
        
        if (videoFile != null && videoFile.exists()) {
            boolean result = videoFile.delete();
            if (result == false) {
                Toast toast = new Toast("删除旧文件失败");
                javafx.application.Platform.runLater(toast::show);
                return false;
            }
        }
        if (copyFile != null && copyFile.exists()) {
            boolean result = copyFile.delete();
            if (result == false) {
                Toast toast = new Toast("删除旧文件失败");
                javafx.application.Platform.runLater(toast::show);
                return false;
            }
        }
                    
        // The remote path is URL-encoded whole and appended to the file base URL.
        try (BufferedInputStream inputStream = new BufferedInputStream(new URL(ApiRequest.getFileBaseUrl() + URLEncoder.encode(remoteUrl)) .openStream());
             FileOutputStream fileOS = new FileOutputStream(videoFile);
             FileOutputStream copyFileOS = (copyFile==null) ? null : new FileOutputStream(copyFile)) {
            
            byte data[] = new byte[1024];
            int byteContent;
            // read returns -1 at end of stream; each pass writes exactly the bytes read, so a
            // 2500-byte file is written as 1024, 1024 and 452.
            while ((byteContent = inputStream.read(data, 0, 1024)) != -1) {
                fileOS.write(data, 0, byteContent);
                if (copyFile != null && copyFileOS != null) {
                    copyFileOS.write(data, 0, byteContent);
                }
            }
        } catch (IOException e) {
            // On any I/O failure, partial files are removed so the exists() checks in the callers
            // do not mistake them for finished downloads.
            videoFile.delete();
            if (copyFile != null) {
                copyFile.delete();
            }
            Toast toast = new Toast("下载失败:" + e.getMessage());
            javafx.application.Platform.runLater(toast::show);
            return false;
        }
        
        return true;
    }
    
    /**
     * 下载并运行动画
     */
    private void openAnimation(Long id, String ffxml, String name) {
        
        // Without an ffxml path there is nothing to fetch, and the reference count is left alone.
        if (ffxml == null) {
            return;
        }
        
        // The reference count is bumped at once with an ignored reply, before the download's
        // outcome is known.
        AnimationApi.getInstance().addRefNum(id, response -> {});
        
        // The animation name becomes a file name in the root directory, so it must be a single
        // path component.
        if (!isPlainFileName(name + ".ffxml")) {
            Toast toast = new Toast("写磁盘失败");
            toast.show();
            return;
        }
        File file = new File(AnimationApplication.getRootDir(), name + ".ffxml");
        // getImage returns the animation document's text, which is written as UTF-8 to the local
        // .ffxml file, replacing any earlier contents.
        AnimationApi.getInstance().getImage(ffxml, response -> {
            
            if (response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            
            if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) { 
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
            
            /**
             * 写入本地文件
             */
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                writer.write(response.getData());
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = new Toast(e.getMessage());
                toast.show();
                return;
            }
            
           // The view switch comes first, and loading waits 0.1 seconds on a Timeline so the
           // create view is showing before the shared SLIDE_CONTAINER loads the file.
           MobileApplication.getInstance().switchView("create");

            /**
             * 延迟0.1秒后加载动画
             */
            KeyFrame kf = new KeyFrame(Duration.seconds(0.1), 
                            t -> PrimaryPresenter.SLIDE_CONTAINER.loadAnimation(file));
            Timeline timeline = new Timeline(kf);
            javafx.application.Platform.runLater(timeline::play);

            Toast toast = new Toast(resources.getString("response.success.openanimation"));
            toast.show();
        });
    }

    /**
     * 下载并计数并播放动画
     */
     private void playAnimation(Long id, String ffxml) {
        
        // A null path returns before the view count is touched.
        if (ffxml == null) {
            return;
        }
        
        // The view count is incremented with an ignored reply, before the fetch.
        AnimationApi.getInstance().addViewNum(id, response -> {});
        
        // The local name is the last path segment: "a/b/demo.ffxml" gives "demo.ffxml". An empty
        // path yields an empty name, which the check below rejects.
        String[] paths = ffxml.split("/");
        String ffxmlFilename = paths[paths.length - 1];
        if (!isPlainFileName(ffxmlFilename)) {
            Toast toast = new Toast("写磁盘失败");
            toast.show();
            return;
        }
        
        /**
         * 1.构造文件对象
         */
        File file = new File(AnimationApplication.getRootDir(), ffxmlFilename);
        // An earlier copy is deleted before the request, so a failed fetch leaves no stale file
        // under this name.
        if (file.exists()) {
            file.delete();
        }
        
        /**
         * 2. 获取服务器数据
         */
        AnimationApi.getInstance().getImage(ffxml, response -> {
            
            if (response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            
            if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) { 
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
                   
            /**
             * 3.写入本地文件
             */
            try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                writer.write(response.getData());
            } catch (Exception e) {
                e.printStackTrace();
                Toast toast = new Toast(e.getMessage());
                toast.show();
                return;
            }
            
            // Playback starts only after the document is fully written and the writer closed.
            doPlayAnimation(file);
            
        });
    }    
     
     /**
      * 播放动画
      * 
      * @param file 
      */
    private void doPlayAnimation(File file) {
        // Builds a player dialog: a large canvas inside a ScrollPane centred at 0.5/0.5 with no
        // scrollbars or panning. A hidden SlideContainer is wired to that canvas and to an HBox
        // slide box to drive playback.
        Dialog dialog = new Dialog(true);
        
        AnchorPane TheCanvas = new AnchorPane();
        TheCanvas.setPrefSize(3500, 3800);
        
        ScrollPane scrollPane = new ScrollPane(TheCanvas);
        scrollPane.setVvalue(0.5);
        scrollPane.setHvalue(0.5);
        scrollPane.setHbarPolicy(ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollBarPolicy.NEVER);
        scrollPane.setPannable(false);
                
        // 1. 实例一个Slide盘
        SlideContainer animationFrame = new SlideContainer();
        // The width comes from the gallery's scene, so this requires the gallery to still be
        // attached to a scene.
        animationFrame.setPrefWidth(galleryPane.getScene().getWidth());
        animationFrame.setPrefHeight(60);
        
        HBox slideContainer = new HBox();
        animationFrame.setCenter(slideContainer);
        animationFrame.setCanvas(TheCanvas, scrollPane);
        animationFrame.setSlideBox(slideContainer);
        animationFrame.setVisible(false);
        
        VBox v = new VBox(scrollPane, animationFrame);
        
        dialog.setContent(v);
        
        // Zoom multiplies both scales by 1.05 or 0.95. The two steps are not exact inverses:
        // larger then smaller leaves 1.05 × 0.95 = 0.9975 of the size.
        Button larger = new Button(resources.getString("dialog.play.scale.plus"));
        larger.setOnAction(e -> {
            TheCanvas.setScaleX(TheCanvas.getScaleX() * 1.05);
            TheCanvas.setScaleY(TheCanvas.getScaleY() * 1.05);
        });
        Button smaller = new Button(resources.getString("dialog.play.scale.minus"));
        smaller.setOnAction(e -> {
            TheCanvas.setScaleX(TheCanvas.getScaleX() * 0.95);
            TheCanvas.setScaleY(TheCanvas.getScaleY() * 0.95);
        });
        Button close = new Button(resources.getString("dialog.help.close"));
        close.setOnAction(e -> {
            // Playback is stopped before hiding so it does not keep running behind a closed
            // dialog.
            animationFrame.stopPlaying();                
            dialog.hide();
        });
        dialog.getButtons().addAll(larger, smaller, close);
        
        // Loading and playing are posted with runLater; they run while showAndWait's nested event
        // loop is active, after the dialog has opened.
        javafx.application.Platform.runLater(() ->{
            // A slide is appended before loadAnimation runs.
            animationFrame.appendSlide();
            /**
             * 加载动画
             */
            animationFrame.loadAnimation(file);
            animationFrame.play(true, true, false);
        });
        dialog.showAndWait();
    }
    
    /**
     * Joins the decimal code of each UTF-16 char with "-", so "Hi" gives "72-105". A character
     * outside the BMP contributes two numbers, and an empty string gives "".
     */
    private String toAscii(String s) {
        
        char[] chars = s.toCharArray();
        StringBuffer sb = new StringBuffer("");
        for (int i = 0; i < chars.length; i++) {
            if (i == 0) {
                sb.append((int)chars[i]);
            } else {
                sb.append("-").append((int)chars[i]);
            }
        }
        return sb.toString();
    }
    
    /**
     * 删除用户自己的动画
     * 
     * @param item 
     */
    private void deleteAnimation(AnimationInfo item) {
        
        // Deletion is keyed by name on the server; the tile is then found by the id set in
        // reloadData.
        AnimationApi.getInstance().deleteAnimation(item.getName(), response -> {
            if (response == null) {
                Toast toast = new Toast(resources.getString("response.fail.null"));
                toast.show();
                return;
            }
            
            if (response.getStatus() == ResponseStatus.FAIL) {
                Toast toast = new Toast(response.getMessage());
                toast.show();
                return;
            } else if (response.getStatus() == ResponseStatus.NOTLOGIN) { 
                MobileApplication.getInstance().switchView("home");
                Toast toast = new Toast(resources.getString("response.fail.notlogin"));
                toast.show();
                return;
            }
            
            /**
             * 从所有动画的面板中删除
             */
            for (Node node : galleryPane.getChildren()) { 
                // Every tile added by reloadData has an id, so getId is non-null for the pane's
                // children.
                if (node.getId().equals("animation_imageview_" + item.getId())) {
                    // Breaking right after the removal ends the loop, so the iterator never
                    // advances over the list it just modified, which would throw
                    // ConcurrentModificationException.
                    galleryPane.getChildren().remove(node);
                    break;
                }
            }
            
            // This toast is shown only on the success path, after the tile has been removed.
            Toast toast = new Toast(resources.getString("response.fail.deleteanimation"));
            toast.show();
        });
    }
}
