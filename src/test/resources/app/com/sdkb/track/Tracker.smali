.class public Lcom/sdkb/track/Tracker;
.super Ljava/lang/Object;

.method public static track()V
    .registers 0
    return-void
.end method
