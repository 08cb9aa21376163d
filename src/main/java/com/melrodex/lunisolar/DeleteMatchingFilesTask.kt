/*
 * Deletes, on a background thread, the other JPEG files in the selected file's folder whose names
 * look like frames of the same burst, then reports one result code to a ResultListener on the UI
 * thread. doInBackground lists the parent folder and filters the names through
 * matchesBurstFileName, and onPostExecute passes the code on.
 */
package com.melrodex.lunisolar

import android.os.AsyncTask
import java.io.File

class DeleteMatchingFilesTask(private val listener: ResultListener) : AsyncTask<File, Void, Int>() {

    /**
     * The selected name needs at least 8 characters, or substring throws. For the selected name
     * 20190512_a.jpg, the name 20190512_burst_001.jpg matches: it contains 20190512 and .jpg, and
     * its 22 characters are more than 20. The selected file itself is never matched.
     */
    private fun matchesBurstFileName(selectedFileName: String, candidateFileName: String): Boolean
    {
        val identicalFileName = candidateFileName == selectedFileName
        if (identicalFileName)
            return false

        val sameDate = candidateFileName.contains(selectedFileName.substring(0, 8))
        val hasSuffix = candidateFileName.contains(".jpg")
        val longEnough = candidateFileName.length > 20

        if (sameDate && hasSuffix && longEnough)
            return true
        else
            return false
    }

    interface ResultListener {
        fun onResult(result: Int)
    }

    // file[0] is the (first) file selected
    override fun doInBackground(vararg file: File): Int {
        var result = RESULT_SUCCESS
        val selectedFileName = file[0].name
        val sourceDirectory = file[0].parentFile

        // RESULT_DELETE_FAILED is never reset, so one failed delete marks the whole run even if
        // later deletes succeed; the run branch covers list() returning null.
        sourceDirectory.list()?.forEach { candidateFileName ->
            if (matchesBurstFileName(selectedFileName, candidateFileName))
            {
                val candidateFile = File(sourceDirectory, candidateFileName)
                if (!candidateFile.delete())
                    result = RESULT_DELETE_FAILED
            }
        } ?: run {
            result = RESULT_NO_DIRECTORY
        }
        return result
    }

    override fun onPostExecute(result: Int?) {
        listener.onResult(result!!)
    }

    companion object {
        private val RESULT_SUCCESS        = 1001
        private val RESULT_DELETE_FAILED  = 1002
        private val RESULT_NO_DIRECTORY   = 1003

        fun getResultSuccess()      = RESULT_SUCCESS
        fun getResultNoDirectory()  = RESULT_NO_DIRECTORY
        fun getResultDeleteFailed() = RESULT_DELETE_FAILED
    }
}
