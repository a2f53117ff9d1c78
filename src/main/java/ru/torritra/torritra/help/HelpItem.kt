package ru.torritra.torritra.help

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class HelpItem {
    @SerializedName("question")
    @Expose
    var question: String? = null

    @SerializedName("answer")
    @Expose
    private var answer: String? = null

    // Replaces each embedded tag that contains a link with the bare link
    val processedAnswer: String?
        get() {
            // Answers without "<iframe" are returned as is.
            if (answer == null || !answer!!.contains("<iframe")) return answer
            val sb = StringBuilder()
            // Each embedded element becomes a piece of its own, between the text around it.
            val words = answer!!.split("(?=<iframe)|(?<=</iframe>)".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            words.forEachIndexed { idx, s ->
                if (s.startsWith("<iframe")) Regex("""http(s?)://([\w-]+\.)+[\w-]+(/[\w- ./]*)""").find(s)?.let {
                    words[idx] = s.replace(s.substring(s.indexOf("<"), s.lastIndexOf(">") + 1), it.value)
                }
                // The pieces are joined back in order.
                sb.append(words[idx])
            }
            return sb.toString()
        }
}
