// Stand-in for the Everyplay SDK (screen recording and sharing service), which no registry serves.
package com.everyplay.Everyplay;

/** What Everyplay tells the app about recording, its views, the face cam and uploads. */
public interface IEveryplayListener {
    void onEveryplayAccountDidChange();

    void onEveryplayFaceCamRecordingPermission(int granted);

    void onEveryplayFaceCamSessionStarted();

    void onEveryplayFaceCamSessionStopped();

    void onEveryplayHidden();

    void onEveryplayReadyForRecording(int isReady);

    void onEveryplayRecordingStarted();

    void onEveryplayRecordingStopped();

    void onEveryplayShown();

    void onEveryplayThumbnailReadyAtTextureId(int textureId, int portrait);

    void onEveryplayUploadDidComplete(int videoId);

    void onEveryplayUploadDidProgress(int videoId, double progress);

    void onEveryplayUploadDidStart(int videoId);
}
