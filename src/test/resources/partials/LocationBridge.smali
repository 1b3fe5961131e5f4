.class public Lcom/safedk/android/internal/partials/LocationBridge;
.super Ljava/lang/Object;

.method public static locationManagerGetLastKnownLocation(Landroid/location/LocationManager;Ljava/lang/String;)Landroid/location/Location;
    .registers 3
    .annotation runtime Lcom/safedk/android/utils/annotations/SafeDKBridge;
        className = "android.location.LocationManager"
        methodName = "getLastKnownLocation"
    .end annotation

    invoke-virtual {p0, p1}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;
    move-result-object v0
    return-object v0
.end method
