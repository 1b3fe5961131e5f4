.class public Lcom/sdkb/track/Tracker$Banner;
.super Lcom/sdka/ads/AdView;

.method public constructor <init>(Landroid/content/Context;)V
    .registers 2
    invoke-direct {p0, p1}, Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V
    invoke-static {}, Lcom/sdkb/track/Tracker;->track()V
    return-void
.end method
