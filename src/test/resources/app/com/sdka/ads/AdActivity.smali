.class public Lcom/sdka/ads/AdActivity;
.super Landroid/app/Activity;

.method public constructor <init>()V
    .registers 1
    invoke-direct {p0}, Landroid/app/Activity;-><init>()V
    return-void
.end method

.method protected onCreate(Landroid/os/Bundle;)V
    .registers 3
    invoke-super {p0, p1}, Landroid/app/Activity;->onCreate(Landroid/os/Bundle;)V
    new-instance v0, Lcom/sdka/ads/AdView;
    invoke-direct {v0, p0}, Lcom/sdka/ads/AdView;-><init>(Landroid/content/Context;)V
    invoke-virtual {p0, v0}, Lcom/sdka/ads/AdActivity;->setContentView(Landroid/view/View;)V
    return-void
.end method
