/*
 * Shows a screen recommending another app. Both clickable views share one listener class whose
 * integer id picks the action: 0 goes back, and 1 opens the market details page for a fixed
 * package id. If no market can open that page, the failure is caught and a short toast is shown
 * instead.
 */
package com.elvivan.blurscalewallpaper.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import app.base.util.common.StatusBarUtils
import com.blankj.utilcode.util.ToastUtils
import com.elvivan.blurscalewallpaper.R

/**
 * 推荐应用
 */

class RecommendAppActivity : AppCompatActivity() {


  override fun onCreate(savedInstanceState: Bundle?) {

    super.onCreate(savedInstanceState)
    StatusBarUtils.setTransparentLight()
    setContentView(R.layout.activity_recommend_app)


    // The ids 0 and 1 passed here must match the branches in ButtonClickListener.onClick.
    findViewById<ImageView>(R.id.back).setOnClickListener(ButtonClickListener(0, this))
    findViewById<ConstraintLayout>(R.id.clDays).setOnClickListener(ButtonClickListener(1, this))

  }




  /**
   * 监听类
   */
  private inner class ButtonClickListener(val viewId: Int, val activity: RecommendAppActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
      when (viewId) {
        0 -> activity.onBackPressed()
        1 -> {
          // 在应用市场中打开推荐的应用
          try {
            val uri = Uri.parse("market://details?id=" + "com.pmm.remember")
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
          } catch (e: Exception) {
            e.printStackTrace()
            ToastUtils.showShort("检测不到已安装的应用市场")
          }
        }
        else -> throw NullPointerException()
      }
    }

  }


}
