/*
 * Shows an update offer built from the launching intent's extras and, if the user accepts,
 * downloads the APK and hands it to the system installer. onCreate fills the fields and opens the
 * confirm dialog. startDownload streams the file on the IO dispatcher while posting percentages to
 * the progress dialog, then installApk checks the install permission and the package's signature.
 * showProgress creates the dialog views that updateProgress and dismissProgress later use.
 * onDestroy sets the cancelled flag, which the download loop checks after every chunk.
 */
package com.daldania.bozhu

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.daldania.bozhu.core.ChangelogEntry
import com.daldania.bozhu.core.Logs
import com.daldania.bozhu.core.UpdateInfo
import com.daldania.bozhu.core.Updater

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 应用内下载 + 安装；任何失败回退到提示界面。
 */
class UpdateActivity : AppCompatActivity() {

    /**
     * The read timeout limits the wait for each read, not the whole download, so a slow but steady
     * transfer can run longer than 60 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * These fields are filled once in onCreate. Missing string extras become "" and a missing code
     * becomes 0.
     */
    private var base = ""
    private var version = ""
    private var code = 0
    private var apkPath = ""
    private var note = ""
    private var size = ""
    private var force = false
    private var history: List<ChangelogEntry> = emptyList()

    private var progressDlg: Dialog? = null
    private var bar: ProgressBar? = null
    private var pct: TextView? = null
    /**
     * Volatile because onDestroy writes this on the main thread while the download loop reads it
     * on an IO thread.
     */
    @Volatile private var cancelled = false
    private var downloadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        base = intent.getStringExtra(Updater.EXTRA_BASE) ?: ""
        version = intent.getStringExtra(Updater.EXTRA_VERSION) ?: ""
        code = intent.getIntExtra(Updater.EXTRA_CODE, 0)
        apkPath = intent.getStringExtra(Updater.EXTRA_APK) ?: ""
        note = intent.getStringExtra(Updater.EXTRA_NOTE) ?: ""
        size = intent.getStringExtra(Updater.EXTRA_SIZE) ?: ""
        force = intent.getBooleanExtra(Updater.EXTRA_FORCE, false)
        history = Updater.historyFromJson(intent.getStringExtra(Updater.EXTRA_HISTORY))
        showConfirm()
    }

    private fun showConfirm() {
        val sb = StringBuilder()
        sb.append("发现新版本 v").append(version)
        if (size.isNotEmpty()) sb.append("（").append(size).append("）")
        sb.append("\n\n")
        if (note.isNotEmpty()) sb.append(note).append("\n\n")
        // 历史更新记录（最近几条）
        if (history.isNotEmpty()) {
            sb.append("—— 历史更新记录 ——\n")
            // At most six entries are shown, in the order the list already has.
            for (h in history.take(6)) {
                sb.append("• v").append(h.version)
                if (h.date.isNotEmpty()) sb.append("（").append(h.date).append("）")
                sb.append("：").append(h.note).append("\n")
            }
            sb.append("\n")
        }
        sb.append("是否现在下载并安装？")
        val msg = sb.toString()
        MaterialAlertDialogBuilder(this)
            .setTitle("版本更新")
            .setMessage(msg)
            .setCancelable(!force)
            .setPositiveButton("立即更新") { _, _ -> startDownload() }
            .setNegativeButton(if (force) "退出应用" else "稍后再说") { _, _ ->
                if (force) finishAffinity() else { (application as App).prefs.updateDismissedCode = code; finish() }
            }
            .setOnCancelListener { if (force) finishAffinity() else finish() }
            .show()
    }

    private fun startDownload() {
        // The info is rebuilt from the stored fields only so that Updater.apkUrl can build the
        // download URL from base.
        val info = UpdateInfo(version, code, apkPath, note, size, force)
        val url = Updater.apkUrl(base, info)
        // For version "2.3.1" the file is update_v2.3.1.apk. A retry writes over it from the
        // start.
        val target = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "update_v$version.apk")

        showProgress()
        downloadJob = lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    // execute() blocks until the response headers arrive, which is why it runs
                    // inside Dispatchers.IO.
                    val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
                    resp.use { r ->
                        if (!r.isSuccessful) {
                            val tip = if (r.code == 404) "：服务器上没有这个安装包（多半是刚发布、文件还没传完）" else ""
                            throw IOException("下载失败（HTTP ${r.code}）$tip\n\n地址：$url")
                        }
                        val body = r.body ?: throw IOException("空响应")
                        val total = body.contentLength()
                        target.parentFile?.mkdirs()
                        body.byteStream().use { ins ->
                            FileOutputStream(target).use { outs ->
                                val buf = ByteArray(8 * 1024)
                                var done = 0L
                                var n: Int
                                while (ins.read(buf).also { n = it } != -1) {
                                    // A blocking read does not react to job cancellation, so this
                                    // flag stops the loop at the next chunk after onDestroy.
                                    if (cancelled) throw CancellationException("已取消")
                                    outs.write(buf, 0, n)
                                    done += n
                                    // 总长度未知时进度保持 0
                                    val p = if (total > 0) (done * 100 / total).toInt() else 0
                                    // A UI update is posted for every chunk of up to 8 KiB, even
                                    // when the percentage has not changed.
                                    runOnUiThread { updateProgress(p) }
                                }
                            }
                        }
                    }
                }
                // This runs back on the main thread once withContext returns, so the dialog and
                // the install start from the UI thread.
                dismissProgress()
                installApk(target)
            } catch (e: CancellationException) {
                dismissProgress()
                finish()
            } catch (e: Exception) {
                dismissProgress()
                Logs.err("更新下载失败：${e.message}")
                MaterialAlertDialogBuilder(this@UpdateActivity)
                    .setTitle("下载失败").setMessage(e.message ?: "未知错误")
                    .setPositiveButton("重试") { _, _ -> startDownload() }
                    .setNegativeButton("取消") { _, _ -> finish() }
                    .show()
            }
        }
    }

    private fun showProgress() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 50, 60, 30)
            addView(TextView(this@UpdateActivity).apply { text = "正在下载新版本…"; setPadding(0, 0, 0, 12) })
            // The horizontal style with max 100 lets the percentage value go straight into
            // progress.
            val progressBar = ProgressBar(this@UpdateActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
                isIndeterminate = false; max = 100
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
            bar = progressBar
            addView(progressBar)
            val pctView = TextView(this@UpdateActivity).apply { text = "0%" }
            pct = pctView
            addView(pctView)
        }
        // The dialog cannot be cancelled by the user, so only dismissProgress removes it.
        progressDlg = Dialog(this).apply { setContentView(layout); setCancelable(false); show() }
    }

    private fun updateProgress(p: Int) { bar?.progress = p; pct?.text = "$p%" }
    private fun dismissProgress() { progressDlg?.dismiss(); progressDlg = null }

    private fun installApk(file: File) {
        // From API 26 the user must allow this app to install packages. Without that, a dialog
        // opens instead, and the downloaded file is left on disk.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            MaterialAlertDialogBuilder(this)
                .setTitle("需要授权")
                .setMessage("安装更新需要您允许「安装未知应用」。请在设置中打开本应用对应的开关后重试。")
                .setPositiveButton("去设置") { _, _ ->
                    try {
                        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:$packageName"))
                        startActivity(intent)
                    } catch (e: Exception) { startActivity(Intent(Settings.ACTION_SETTINGS)) }
                }
                .setNegativeButton("取消") { _, _ -> finish() }
                .show()
            return
        }
        try {
            // A rejected package is deleted, and the thrown error is shown through the catch
            // below.
            if (!isSignedLikeThisApp(file)) {
                file.delete()
                throw IOException("安装包的包名或签名与当前应用不一致，已停止安装")
            }
            // The authority must match a FileProvider declared for this app, or getUriForFile
            // throws and the failure dialog appears.
            val uri: Uri = FileProvider.getUriForFile(this, "com.daldania.bozhu.fileprovider", file)
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // Without this grant, the installer could not read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(i)
            finish()
        } catch (e: Exception) {
            Logs.err("安装失败：${e.message}")
            MaterialAlertDialogBuilder(this)
                .setTitle("安装失败").setMessage(e.message ?: "")
                .setPositiveButton("确定") { _, _ -> finish() }
                .show()
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeThisApp(file: File): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= 28) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                // A file that cannot be parsed as a package is rejected.
                val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
                if (archive.packageName != packageName) return false
                val apk = archive.signingInfo ?: return false
                val own = packageManager.getPackageInfo(packageName, flags).signingInfo ?: return false
                // With a single signer, the certificate history also lists earlier rotated
                // certificates. For example, own {A} and a history {A, B} pass, because every
                // current signer appears in the new package.
                val apkSigners = (if (apk.hasMultipleSigners()) apk.apkContentsSigners else apk.signingCertificateHistory)
                    ?.toSet() ?: return false
                val ownSigners = own.apkContentsSigners?.toSet() ?: return false
                ownSigners.isNotEmpty() && apkSigners.containsAll(ownSigners)
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
                if (archive.packageName != packageName) return false
                val apkSigs = archive.signatures?.toSet() ?: return false
                val ownSigs = packageManager.getPackageInfo(packageName, flags).signatures?.toSet() ?: return false
                // Before API 28 the two signature sets must be exactly equal.
                ownSigs.isNotEmpty() && apkSigs == ownSigs
            }
        } catch (e: Exception) {
            // Any error while reading package info counts as a mismatch, so installation is
            // refused.
            false
        }
    }

    /**
     * The flag is set before the job is cancelled so that a loop blocked in read() still stops
     * once the read returns.
     */
    override fun onDestroy() { cancelled = true; downloadJob?.cancel(); super.onDestroy() }
}
