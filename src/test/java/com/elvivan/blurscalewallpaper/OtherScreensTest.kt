/*
 * Checks the screens around the generator: the first-run notice on MainActivity, the donate,
 * privacy and recommended-app screens, and the toasts shown when an app to hand off to is missing.
 * Each click is checked through the intent it starts, read from Robolectric's queue of started
 * activities. Each screen's status bar is compared with the main screen's, and dialogs are found
 * as ShadowDialog's latest dialog.
 */
package com.elvivan.blurscalewallpaper

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.SPUtils
import com.elvivan.blurscalewallpaper.ui.DashangActivity
import com.elvivan.blurscalewallpaper.ui.MainActivity
import com.elvivan.blurscalewallpaper.ui.PrivacyAgreementActivity
import com.elvivan.blurscalewallpaper.ui.RecommendAppActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class OtherScreensTest : AppTest() {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs create, start and resume, so the screen is ready for clicks.
     */
    private fun <T : Activity> open(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    /** The screen's status bar is the main screen's: transparent, light, content behind it. */
    private fun assertMainStatusBar(screen: Activity) {
        assertEquals(Color.TRANSPARENT, screen.window.statusBarColor)
        val flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        // Only these three flags are compared, so other visibility flags the screen sets do not
        // affect the result.
        assertEquals(flags, screen.window.decorView.systemUiVisibility and flags)
    }

    /**
     * Each call takes the next intent off Robolectric's queue, so each click is matched with one
     * read.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    private fun Activity.startedName() = started().component!!.className

    @Test
    fun firstRunNoticeUntilItIsAcknowledged() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val notice = ShadowDialog.getLatestDialog() as AlertDialog
        // The notice cannot be cancelled, so a choice has to be made.
        assertFalse(shadowOf(notice).isCancelable)
        // Declining opens the privacy agreement without acknowledging the notice, so a later
        // resume shows a fresh notice.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertEquals(PrivacyAgreementActivity::class.java.name, controller.get().startedName())
        controller.pause().resume()
        val again = ShadowDialog.getLatestDialog() as AlertDialog
        assertNotSame(notice, again)
        // Accepting writes isFirst as false, after which a resume shows no new dialog.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(SPUtils.getInstance().getBoolean("isFirst", true))
        controller.pause().resume()
        assertSame(again, ShadowDialog.getLatestDialog())
        assertMainStatusBar(controller.get())
    }

    @Test
    fun donateScreen() {
        val main = open(MainActivity::class.java)
        main.click(R.id.dashang)
        assertEquals(DashangActivity::class.java.name, main.startedName())
        val screen = open(DashangActivity::class.java)
        assertMainStatusBar(screen)
        assertEquals("版本号：2.5.1", screen.text(R.id.txt_dashang_version))
        screen.click(R.id.img_alipay_dashang)
        // Alipay is reached through a URI with the alipayqr scheme.
        assertEquals("alipayqr", screen.started().data!!.scheme)
        screen.click(R.id.img_wechat_dashang)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(screen.donateInfoText.visibility, screen.wechatQrImage.visibility))
        val wechat = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
        // WeChat's launcher activity is made resolvable so that the QR click can start it, with
        // the scanner shortcut extra set.
        shadowOf(app.packageManager).addActivityIfNotPresent(wechat)
        shadowOf(app.packageManager).addIntentFilterForActivity(wechat,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen.click(R.id.img_wechat_dashang_qr)
        screen.started().run {
            assertEquals(wechat, component)
            assertTrue(getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false))
        }
        screen.click(R.id.img_wechat_dashang)
        // A second click hides the donate text and the QR image again.
        assertEquals(listOf(View.GONE, View.GONE), listOf(screen.donateInfoText.visibility, screen.wechatQrImage.visibility))
        screen.click(R.id.txt_dashang_agreement)
        assertEquals(PrivacyAgreementActivity::class.java.name, screen.startedName())
        screen.click(R.id.txt_dashang_app)
        assertEquals(RecommendAppActivity::class.java.name, screen.startedName())
        screen.click(R.id.img_settings_back)
        // The back button finishes the screen rather than starting another one.
        assertTrue(screen.isFinishing)
    }

    @Test
    fun privacyScreen() {
        val screen = open(PrivacyAgreementActivity::class.java)
        assertMainStatusBar(screen)
        // The agreement text has no id; it is the second child of the back button's parent.
        val text = (screen.findViewById<View>(R.id.back).parent as android.view.ViewGroup).getChildAt(1) as TextView
        assertTrue(text.text.contains("存储权限") && text.text.contains("本机"))
        screen.click(R.id.back)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun recommendedAppScreen() {
        val screen = open(RecommendAppActivity::class.java)
        assertMainStatusBar(screen)
        screen.click(R.id.clDays)
        screen.started().run {
            assertEquals("market://details?id=com.pmm.remember", data.toString())
            // The market link carries FLAG_ACTIVITY_NEW_TASK.
            assertTrue(flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        }
        screen.click(R.id.back)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun appsThatAreNotInstalledAreToldOf() {
        // From here on, an intent that no installed activity can handle makes startActivity throw,
        // as on a device without Alipay, WeChat or a market.
        shadowOf(app).checkActivities(true)
        open(DashangActivity::class.java).apply {
            click(R.id.img_alipay_dashang)
            click(R.id.img_wechat_dashang_qr)
        }
        open(RecommendAppActivity::class.java).click(R.id.clDays)
        // Each missing app ends in its own toast, in click order, instead of a crash.
        assertEquals(listOf("未安装支付宝", "未安装微信", "检测不到已安装的应用市场"), toasts())
    }
}
