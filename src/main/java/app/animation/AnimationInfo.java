/*
 * Holds one animation entry as Jackson binds it. The no-argument constructor and the getter/setter
 * pairs let the mapper create the object and fill each field by property name, and the class
 * annotation makes unknown JSON properties be skipped instead of failing the read.
 */
package app.animation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

// 服务器动画列表中的一行
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnimationInfo {
    /**
     * Boxed Long, so an entry whose JSON has no id keeps null here rather than 0.
     */
    private Long id;
    private String name;
    private String screenshot;
    private String ffxml;
    private String username;
    /**
     * Primitive, so a missing view count reads as 0.
     */
    private long viewNum;
    /**
     * Kept as the raw string from the JSON; nothing here parses it into a date.
     */
    private String createtime;
    private String video;
    private String help;
    private int type;

    public AnimationInfo() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScreenshot() {
        return screenshot;
    }

    public void setScreenshot(String screenshot) {
        this.screenshot = screenshot;
    }

    public String getFfxml() {
        return ffxml;
    }

    public void setFfxml(String ffxml) {
        this.ffxml = ffxml;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getViewNum() {
        return viewNum;
    }

    public void setViewNum(long viewNum) {
        this.viewNum = viewNum;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
