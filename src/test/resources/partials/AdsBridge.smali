.class public Lcom/safedk/android/internal/partials/AdsBridge;
.super Ljava/lang/Object;

.method public static adViewInit(Landroid/content/Context;)Lcom/sdka/ads/AdView;
    .registers 2
    .annotation runtime Lcom/safedk/android/utils/annotations/SafeDKBridge;
        className = "com.sdka.ads.AdView"
        methodName = "<init>"
        paramTypes = { "android.content.Context" }
    .end annotation

    new-instance v0, Lcom/sdka/ads/AdView;
    invoke-direct {v0, p0}, Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V
    return-object v0
.end method

.method public static adManagerShow(Landroid/content/Context;)V
    .registers 1
    .annotation runtime Lcom/safedk/android/utils/annotations/SafeDKBridge;
        className = "com.sdka.ads.AdManager"
        methodName = "show"
    .end annotation
    .annotation runtime Lcom/safedk/android/utils/annotations/Execution;
    .end annotation

    return-void
.end method

.method public static adManagerShowAfter(Landroid/content/Context;)V
    .registers 1
    .annotation runtime Lcom/safedk/android/utils/annotations/SafeDKBridge;
        className = "com.sdka.ads.AdManager"
        methodName = "show"
    .end annotation
    .annotation runtime Lcom/safedk/android/utils/annotations/Execution;
        after = true
    .end annotation

    return-void
.end method
