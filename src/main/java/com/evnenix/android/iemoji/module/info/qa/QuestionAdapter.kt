/*
 * Backs a RecyclerView of questions. The adapter owns a mutable list that setQuestions refills in
 * place, and each row holder inflates question_list and fills the number, question and answer
 * views for its position.
 */
package com.evnenix.android.iemoji.module.info.qa

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.evnenix.android.iemoji.R
import com.evnenix.android.iemoji.data.Question
import kotlinx.android.synthetic.main.question_list.view.*

class QuestionAdapter(
        private val questions: MutableList<Question>

) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = createItemHolder(parent, viewType)

    // The cast holds because createItemHolder is the only place holders are made, and it makes
    // only QuestionViewHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = bindItem(holder as QuestionViewHolder, position)

    override fun getItemCount() = questions.size

    fun bindItem(holder: QuestionViewHolder, position: Int) = holder.bindQuestion(questions[position], position)

    fun createItemHolder(parent: ViewGroup, viewType: Int) = QuestionViewHolder(parent)

    // Replaces the whole list and redraws every row; an empty array leaves zero rows.
    fun setQuestions(data: Array<Question>) {
        questions.clear()
        questions.addAll(data)
        notifyDataSetChanged()
    }

    inner class QuestionViewHolder(parent: ViewGroup): RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.question_list, parent, false)
    ) {

        fun bindQuestion(item: Question, position: Int) {
            itemView.apply {
                // Numbers are one-based: position 0 shows Q1, and position 4 shows Q5.
                question_number.text = "Q${position + 1}"
                question.text = item.question
                answer.text = item.answer
            }
        }
    }

}
