/*
 * Shows a dialog that lists the files in one directory as a sorted multiple-choice list,
 * pre-checks names passed in, and returns the checked names to a SelectionListener. newInstance
 * stores the directory, a separator-joined string of names and the separator in the arguments
 * Bundle, and onCreateDialog reads them back, builds the list and wires up the buttons.
 * setSelectionListener must be called before the OK or neutral button is pressed, since both
 * dereference the listener with !!.
 */
package com.melrodex.lunisolar

import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.ArrayAdapter
import android.widget.ListView
import java.io.File
import java.util.Collections

class FileChooserDialogFragment : DialogFragment() {

    interface SelectionListener {
        fun onSelected(fileList: ArrayList<String>)
        fun onNeutralClick()
    }

    private var listener: SelectionListener? = null

    fun setSelectionListener(listener: SelectionListener) {
        this.listener = listener
    }

    /**
     * Creates the directory if it is missing, so the list comes back empty rather than absent. A
     * null path throws at the !!, and a null from listFiles becomes an empty list in
     * listFileNames.
     */
    fun listFilesInDirectory(directoryPath: String?): Array<File>? {
        val directory = File(directoryPath!!)
        directory.mkdirs()
        return directory.listFiles()
    }

    fun listFileNames(files: Array<File>?): ArrayList<String> {
        val fileList = java.util.ArrayList<String>()
        files?.forEach { file -> fileList.add(file.name) }
        Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER)
        return fileList
    }

    private fun createListView(itemNames: java.util.ArrayList<String>): ListView    {
        val lView = ListView(activity)
        val adapter = ArrayAdapter<String>(context!!, android.R.layout.simple_list_item_multiple_choice, android.R.id.text1, itemNames)
        lView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        lView.adapter = adapter
        return lView
    }

    private fun selectItems(listView: ListView?, files: String?, separator: String)
    {
        if ((listView != null) && (files != null) && (files.isNotEmpty()))
        {
            // The separator is used as a regular expression. With files a.jpg;b.jpg; and separator
            // ;, split gives a.jpg, b.jpg and an empty string. The trailing empty string is
            // dropped, and each remaining name is checked wherever it equals an adapter item.
            val names = Regex(separator).split(files, 0)
            names.dropLastWhile { s: String -> s.isEmpty() }.forEach { name ->
                for (i in 0 until listView.count) {
                    if (listView.adapter.getItem(i) == name)
                        listView.setItemChecked(i, true)
                }
            }
        }
    }

    private fun stripStoragePrefix(fullDir: String?): CharSequence? {
        // Shows the path from "sdcard" on, if it contains it
        if (fullDir == null)
            return null
        else if (fullDir.contains("sdcard"))
            // Keeps the path from the first occurrence on, so /mnt/sdcard/DCIM gives sdcard/DCIM.
            return fullDir.subSequence(fullDir.indexOf("sdcard"), fullDir.length)
        else
            return fullDir
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dir = arguments?.getString("dir")
        val files = listFileNames(listFilesInDirectory(dir))

        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        builder.setTitle(stripStoragePrefix(dir))

        val listView = createListView(files)
        builder.setView(listView)

        // The OK button exists only when the directory has files, so an empty listing offers just
        // the neutral and cancel buttons.
        if (files.size > 0) {
            val separator = arguments?.getString("separator")
            if (separator != null)
            {
                val selectedFiles = arguments?.getString("files")
                selectItems(listView, selectedFiles, separator)
            }
            builder.setPositiveButton(R.string.ok, DialogInterface.OnClickListener {
                dialog, id ->
                listener!!.onSelected(
                    java.util.ArrayList<String>().apply {
                        // checkedItemPositions holds every position that was ever toggled,
                        // including unchecked ones stored as false, so get filters those out. The
                        // positions index into files because the adapter was built from that same
                        // list in the same order.
                        listView.checkedItemPositions.apply {
                            if (size() > 0) {
                                (0 until size()).forEach { i ->
                                    keyAt(i).also { itemNo ->
                                        if (get(itemNo)!!) add(files[itemNo])
                                    }
                                }
                            }
                        }
                    }
                )
            })
        }
        builder.setNeutralButton("[ ... ]", DialogInterface.OnClickListener {
            dialog, id ->
            listener!!.onNeutralClick()
        })
        builder.setNegativeButton(R.string.cancel, DialogInterface.OnClickListener {
            dialog, id -> dismiss()
        })

        return builder.create()
    }

    companion object {
        fun newInstance(dir: String?, files: String?, separator: String): FileChooserDialogFragment {
            val fragment = FileChooserDialogFragment()
            val arguments = Bundle().apply {
                putString("dir", dir)
                putString("files", files)
                putString("separator", separator)
            }
            fragment.arguments = arguments
            return fragment
        }
    }
}
