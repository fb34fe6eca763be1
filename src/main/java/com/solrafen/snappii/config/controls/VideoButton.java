package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Plays a YouTube video, given by its url or read from a data source field.
 */
public class VideoButton extends SnappiiButton {

    private static final Pattern YOUTUBE_ID = Pattern.compile(
            "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([\\w-]{11})");

    private String videoUrl = "";
    private FieldId urlFieldId = FieldId.EMPTY;

    public VideoButton() {
    }

    public VideoButton(String controlId) {
        setControlId(controlId);
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public FieldId getFieldId() {
        return urlFieldId;
    }

    public String getYoutubeId() {
        return getVideoIdFromUrl(videoUrl);
    }

    /**
     * @return the video id of a YouTube url; a text that is no such url is taken as the id itself
     */
    public static String getVideoIdFromUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return "";
        }
        Matcher matcher = YOUTUBE_ID.matcher(url);
        return matcher.find() ? matcher.group(1) : url.trim();
    }
}
