/*
 * Reads the whole file into memory in one blocking call.
 */
package com.daldania.bozhu

import java.io.File

/** 读录音文件的全部 bytes */
internal class ReadBytesTask(private val file: File) {
    fun run(): ByteArray = file.readBytes()
}
