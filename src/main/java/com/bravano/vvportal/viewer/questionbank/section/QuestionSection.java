/*
 * Holds one timed section of a question check: its position, a start and end time, the answers it
 * contains and the result it owns it. Equality and hashing use only index, startTime and endTime,
 * so two sections with different items or owners still count as the same.
 */
package com.bravano.vvportal.viewer.questionbank.section;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionSection implements Serializable {
    public int startTime; //开始时间
    public int endTime; //结束时间
    public int index; //索引
    public ArrayList<Answer> items;
    public QuestionCheckResult owner;

    public QuestionSection(int index, int startTime, int endTime, ArrayList<Answer> items, QuestionCheckResult owner) {
        this.index = index;
        this.startTime = startTime;
        this.endTime = endTime;
        this.items = items;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        QuestionSection item = (QuestionSection) obj;

        return index == item.index &&
                startTime == item.startTime &&
                endTime == item.endTime;
    }

    @Override
    public int hashCode() {
        // Mixes the same three fields that equals compares, so equal sections hash alike; for
        // index 1, start 0, end 5 this gives (1*31+0)*31+5 = 966.
        int result = index;
        result = 31 * result + startTime;
        result = 31 * result + endTime;
        return result;
    }
}
