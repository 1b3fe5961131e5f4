.class public Lcom/example/app/Locator;
.super Ljava/lang/Object;

.method public static locate(Landroid/location/LocationManager;)Landroid/location/Location;
    .registers 2
    const-string v0, "gps"
    invoke-virtual {p0, v0}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;
    move-result-object v0
    return-object v0
.end method
