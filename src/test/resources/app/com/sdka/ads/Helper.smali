.class public Lcom/sdka/ads/Helper;
.super Ljava/lang/Object;

.method public static name()Ljava/lang/String;
    .registers 1
    const-string v0, "sdka"
    return-object v0
.end method
