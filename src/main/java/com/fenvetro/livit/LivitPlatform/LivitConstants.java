/*
 * Holds the fixed endpoints, codes and numeric enumerations that the client shares with its
 * server. Plain constants cover the API and upload hosts, the socket host passed to
 * LivitSocket.initSocket, the file-storage paths, the stream playback and publish bases, the login
 * type codes and the page size. The nested classes group related integer codes: stream source
 * types, abuse report reasons, stream states and frame orientations. The class is final and has a
 * private constructor, so it is only read through its static fields.
 */
package com.fenvetro.livit.LivitPlatform;

/*

    LivitConstants contains constants or communication with Livit REST API

*/

public final class LivitConstants {

    /**
     * The REST and upload bases end in "/api/", so relative endpoint paths can be appended
     * directly, while the socket base carries an explicit port and no path.
     */
    public static final String LivitBaseURL = "http://203.0.113.10/api/";
    public static final String LivitFileUploadURL = "http://203.0.113.11/api/";
    public static final String LivitSocketURL = "http://203.0.113.12:3001";
    /**
     * The file host and each of the four sub-folder names below end in '/', so they can be joined
     * by plain concatenation without adding a separator.
     */
    public static final String LivitFileURL = "http://storage.googleapis.com/";
    public static final String LivitAvatarsSubURL = "fenvetro-avatars/";
    public static final String LivitGroupPreviewSubURL = "fenvetro-groups/";
    public static final String LivitStreamsPreviewSubURL = "fenvetro-streams/";
    public static final String LivitAvatarsPreviewSubURL = "fenvetro-avatars-preview/";

    /**
     * Both Fly360 values use the same host, one as an RTSP video source and one as an HTTP status
     * resource.
     */
    public static final String Fly360URL = "rtsp://192.168.2.1/live1.sdp";
    public static final String Fly360Status = "http://192.168.2.1/360fly/status";

    /**
     * Two-letter codes that distinguish email, Facebook and Twitter sign-in.
     */
    public static final String LivitLoginTypeEmail = "EM";
    public static final String LivitLoginTypeFacebook = "FB";
    public static final String LivitLoginTypeTwitter = "TW";

    public static final String LivitSavedStreamsURL = "http://s3.amazonaws.com/s3.streamhub.example/";
    public static final String LivitLiveStreamsURL = "http://live02.streamhub.example/livit/";
    public static final String LivitRTSPPublishURL = "rtsp://publish.streamhub.example:1935/livit/";

    public static final int LivitItemsRequestCount = 50;
    public static final String LivitFeedback = "feedback@streamhub.example";
    public static final String LivitTerms = "http://www.streamhub.example/terms";
    public static final String LivitPrivacy = "http://www.streamhub.example/privacy";

    /**
     * Ends in "?v=", so the value appended to it becomes the v query parameter.
     */
    public static final String LivitShareURL = "http://share.example/?v=";

    /**
     * Private so the class cannot be instantiated.
     */
    private LivitConstants() {
    }

    /**
     * Codes are not contiguous (1 to 4, then 11 to 13), so compare against these names rather than
     * by range or index.
     */
    public static class LivitStreamType {
        public static final int STREAM_TYPE_360FLY = 1;
        public static final int STREAM_TYPE_IOS= 2;
        public static final int STREAM_TYPE_ANDROID = 3;
        public static final int STREAM_TYPE_GOPRO = 4;
        public static final int STREAM_TYPE_OZO = 11;
        public static final int STREAM_TYPE_PANO = 12;
        public static final int STREAM_TYPE_SONY = 13;
    }

    public static class LivitAbuseType {
        public static int Inappropriate = 0;
        public static int Copyrighted = 1;
        public static int Offensive = 2;
    }

    /**
     * Values match the private status enum in LivitStream; no state is defined between 4 and 8.
     */
    public static class LivitStreamStatus {
        /*
             0 - watching livit now
             1 - scheduled
             2 - saved
             3 - waiting for handoff
             4 - handoff live
             8 - waiting for stream start
             9 - deleted
         */
        public static int LIVE = 0;
        public static int SCHEDULED = 1;
        public static int SAVED = 2;
        public static int HANDOFFWAITING = 3;
        public static int HANDOFFLIVE = 4;
        public static int WAITING = 8;
        public static int DELETED = 9;
    }

    /**
     * Values are not ordered by angle (ROTATE_90 is 6, ROTATE_180 is 3, ROTATE_270 is 8), so a
     * rotation cannot be computed arithmetically from the number; map each named value explicitly.
     */
    public static class LivitStreamOrientation {
        public static final int NORMAL = 1;
        public static final int ROTATE_90 = 6;
        public static final int ROTATE_180 = 3;
        public static final int ROTATE_270 = 8;
        public static final int FLIP_HORIZONTAL = 2;  // left right reversed mirror
        public static final int FLIP_VERTICAL = 4;  // upside down mirror
        // flipped about top-left <--> bottom-right axis
        public static final int TRANSPOSE = 5;
        // flipped about top-right <--> bottom-left axis
        public static final int TRANSVERSE = 7;
    }
}
