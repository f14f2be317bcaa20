/*
 * Shows questions with their answers as a numbered RecyclerView list. The adapter wraps a
 * caller-supplied mutable list, and setQuestions swaps its contents and redraws every row. Each
 * holder inflates question_list and fills its three text views from one Question.
 */
package com.evnenix.android.iemoji.module.info.qa

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.data.Question
import kotlinx.android.synthetic.main.question_list.view.*

class QAListAdapter(private val questions: MutableList<Question>) : RecyclerView.Adapter<QAListAdapter.QAListViewHolder>() {
    override fun onBindViewHolder(holder: QAListViewHolder, position: Int) {
        holder.bind(questions[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QAListViewHolder {
        return QAListViewHolder(parent)
    }

    // The list passed to the constructor is cleared and refilled in place, so the caller sees the
    // new items too. Without notifyDataSetChanged, RecyclerView would keep showing the old rows.
    fun setQuestions(data: Array<Question>) {
        questions.apply {
            clear()
            addAll(data)
        }
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return questions.size
    }

    inner class QAListViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.question_list, parent, false)) {
        fun bind(item: Question, position: Int) {
            // Numbering starts at one, so position 0 shows "Q1".
            itemView.question_number.text = "Q${position + 1}"
            itemView.question.text = item.question
            itemView.answer.text = item.answer
        }
    }
}
