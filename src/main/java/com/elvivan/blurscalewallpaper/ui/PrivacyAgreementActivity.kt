/*
 * Shows the privacy agreement layout under a transparent light status bar; its back icon simply
 * performs a normal back press.
 */
package com.elvivan.blurscalewallpaper.ui

import app.base.util.common.StatusBarUtils

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.elvivan.blurscalewallpaper.R

class PrivacyAgreementActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setTransparentLight()
        setContentView(R.layout.activity_privacy_agreement)
        findViewById<ImageView>(R.id.back).setOnClickListener(object : View.OnClickListener {
            // The back icon acts exactly like the system back button.
            override fun onClick(v: View) { onBackPressed() }
        })
    }
}
