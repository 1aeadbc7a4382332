package com.fenvetro.livit.LivitPlatform;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * LivitStream  class  to handle JSON responses of stream, news, notifications requests to Livit REST API
 * - included in class LivitFeed
 */
public class LivitStream {

    private enum LivitStreamStatus {Live(0), Scheduled(1), Saved(2), HandoffWaiting(3), HandoffLive(4), Waiting(8), Deleted(9);
        private final int value;
        private LivitStreamStatus(int value) { this.value = value; }
    }

    /* Feed stream details
    - types:  String, Float, Integer, List
    - arrays can be null
     */

    @SerializedName("about")
    String about;

    @SerializedName("city")
    String city;

    @SerializedName("duration")
    Float duration;

    @SerializedName("parseid")
    String parseId;

    @SerializedName("serverurl")
    String serverUrl;

    @SerializedName("superstar")
    Integer superStar;

    @SerializedName("username")
    public String username;

    @SerializedName("links")
    public List<LivitLink> links;

    @SerializedName("comments")
    public List<LivitComment> comments;

    @SerializedName("groupid")
    public Integer groupId;

    @SerializedName("groupname")
    public String groupName;

    @SerializedName("viewers")
    public List<LivitStreamer> viewers;

    @SerializedName("viewerscount")
    public Integer viewerscount;

    @SerializedName("displayname")
    public String displayName;

    @SerializedName("clapscount")
    public Integer clapsCount;


    @SerializedName("userid")
    public Integer userId;

    // stream node for stream posted into a group
    @SerializedName("child")
    public LivitStream child;

    @SerializedName("childid")
    public Integer childId;

    @SerializedName("id")
    public Integer id;

    @SerializedName("streamurl")
    public String streamUrl;

    @SerializedName("rtmpurl")
    public String rtmpUrl;

    @SerializedName("title")
    public String title;

    @SerializedName("views")
    public Integer views;  // number of views of the stream

    @SerializedName("claps")
    public Integer claps;


    @SerializedName("framecount")
    public Integer frameCount;

    @SerializedName("started")
    public String started;

    @SerializedName("type")
    public Integer type; // livit stream type (STREAM_TYPE_360FLY = 1; STREAM_TYPE_IOS = 2; STREAM_TYPE_ANDROID = 3)

    @SerializedName("state")
    public Integer state; // livit stream state  -  0 live    1 scheduled   2 - saved  3 - waiting for handoff  8 - waiting for stream start   9 - deleted

    @SerializedName("orientation")
    public Integer orientation;

    @SerializedName("created")
    public Boolean created;

    @SerializedName("streamid")
    public Integer streamId;


    @SerializedName("latitude")
    public Float latitude;

    @SerializedName("longitude")
    public Float longitude;

    @SerializedName("isforwarded")
    public Integer isForwarded;  // 0 or 1

    @SerializedName("extid")
    public String extId;

    @SerializedName("orientations")
    public List<LivitOrientation> orientations;

    public Date StartTime() {
        return LivitUtils.ResponseStringToDate(started);
    }
}
