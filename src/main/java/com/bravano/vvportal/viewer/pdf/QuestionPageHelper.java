/*
 * Static helpers for question links (showType 7) on a PDF page: judging and saving member answers,
 * refreshing the link views, and reporting or storing per-page checked states.
 * refreshQuestionItems judges and saves every question link on an io thread and then refreshes
 * each view on the main thread. handlePageRefresh collects the distinct page numbers of the
 * question links, at most two, and then posts a LinkStateEvent built from pageInfo.checkedPages.
 * setPageAnswer updates checkedPages in memory, queues database writes on the application executor
 * and posts a PageAnswerEvent for the right page. The answer methods all append MemberAnswer
 * objects to qs.owner.answers and set the owner's answered/correct flags.
 */
package com.bravano.vvportal.viewer.pdf;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import org.greenrobot.eventbus.EventBus;

import com.bravano.vvportal.VVPApplication;
import com.bravano.vvportal.database.local.session.DatabaseHelper;
import com.bravano.vvportal.database.local.session.ExtraDbSessionHolder;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.viewer.pdf.event.LinkStateEvent;
import com.bravano.vvportal.viewer.pdf.event.LinkStateRequestEvent;
import com.bravano.vvportal.viewer.pdf.event.PageAnswerEvent;
import com.bravano.vvportal.viewer.pdf.util.PdfPageLayout;
import com.bravano.vvportal.viewer.pdf.info.PdfPageInfo;
import com.bravano.vvportal.viewer.pdf.mediacontroll.data.MediaControlData;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.dao.CheckStatusDao;
import com.bravano.vvportal.viewer.questionbank.data.dao.MemberAnswerDao;
import com.bravano.vvportal.viewer.questionbank.section.Answer;
import com.bravano.vvportal.viewer.questionbank.section.MemberAnswer;
import com.bravano.vvportal.viewer.questionbank.section.QuestionSection;
import com.bravano.vvportal.viewer.questionbank.event.QuestionAnsweredEvent;
import com.bravano.vvportal.viewer.questionbank.event.QuestionStateEvent;

import java.util.ArrayList;

public class QuestionPageHelper {

    public static void refreshQuestionItems(int position, PageAnswerEvent event, ArrayList<MediaControlData> linkData, PdfPageInfo pageInfo) {
        // Only the helper whose position matches the event's page does any work; every other page
        // returns at once.
        if (event.page != position) {
            return;
        }

        // There is no observeOn before map, so judging and the database write in map run on the io
        // thread; only refresh() is moved to the main thread.
        Flowable.fromIterable(linkData)
            .subscribeOn(Schedulers.io())
            .filter(new Predicate<MediaControlData>() {
                @Override
                public boolean test(MediaControlData mediaControlData) {
                    return mediaControlData.link.showType == 7;
                }
            })
            .map(new Function<MediaControlData, MediaControlData>() {
                @Override
                public MediaControlData apply(MediaControlData mediaControlData) {
                    QuestionSection qs = mediaControlData.link.questionSection;
                    // Judging comes first so the owner's answered/correct flags and each answer's
                    // judged flag are already set when qs is passed to saveQuestionAnswers.
                    updateAnswerState(qs);
                    saveAnswer(qs);
                    return mediaControlData;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<MediaControlData>() {
                @Override
                public void accept(MediaControlData mediaControlData) {
                    mediaControlData.refresh();
                }
            });
    }

    public static void handlePageRefresh(int position, final LinkStateRequestEvent event, final ArrayList<MediaControlData> linkData, final PdfPageInfo pageInfo) {
        if (event.position != position) {
            return;
        }
        // Two slots for distinct page numbers, with -1 meaning empty; an array is used so the
        // anonymous callbacks can fill it in through a final reference.
        final int[] pages = new int[]{-1, -1};

        // Subscribed on the io thread with no observeOn, so recordPage, postMediaControl and the
        // EventBus post all run on that background thread.
        Flowable.create(new FlowableOnSubscribe<MediaControlData>() {
            @Override
            public void subscribe(FlowableEmitter<MediaControlData> d) {
                for (MediaControlData mcd : linkData) {
                    if (mcd.link.showType == 7) {
                        d.onNext(mcd);
                    }
                }
                d.onComplete();
            }
        }, BackpressureStrategy.BUFFER)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<MediaControlData>() {
                    @Override
                    public void accept(MediaControlData mediaControlData) {
                        recordPage(mediaControlData, pages);
                    }
                }, new Consumer<Throwable>() {
                    // If recordPage throws because a third page number appears, the stream ends
                    // here instead of in the completion action, so no LinkStateEvent is posted for
                    // that request.
                    @Override
                    public void accept(Throwable throwable) {

                    }
                }, new Action() {
                    @Override
                    public void run() {
                        postMediaControl(pages, pageInfo, event);
                    }
                });

    }

    private static void postMediaControl(int[] pages, PdfPageInfo pageInfo, LinkStateRequestEvent event) {
        // has is true when at least one question link was recorded; checked can only become true
        // in that case.
        boolean one = pages[0] != -1;
        boolean two = pages[1] != -1;
        boolean has = one || two;
        boolean checked = false;

        if (has) {
            // 双页模式下，没有 link 的左页沿用右页的勾选状态
            if (!ScreenUtil.isDoublePage() || pageInfo.forceSinglePage || event.page == pages[0] || event.page == pages[1]) {
                Boolean boo = pageInfo.checkedPages.get(event.page);
                checked = boo != null ? boo : false;
            } else if (event.page == pageInfo.leftPage) {
                Boolean boo = pageInfo.checkedPages.get(pageInfo.rightPage);
                checked = boo != null ? boo : false;
            }
        }

        LinkStateEvent stateEvent = new LinkStateEvent(event.position, has, checked);
        EventBus.getDefault().post(stateEvent);
    }

    /**
     * The first distinct page fills slot 0 and the second fills slot 1, and repeats are ignored.
     * Example: links on pages 3, 3, 4 give {3,4}; a later link on page 5 throws.
     */
    private static void recordPage(MediaControlData mcd, int[] pages) {
        int pageIndex = mcd.link.page;
        if (pages[0] == -1) {
            pages[0] = pageIndex;
        } else if (pages[0] != pageIndex) {
            if (pages[1] == -1) {
                pages[1] = pageIndex;
            } else if (pages[1] != pageIndex) {
                throw new IllegalArgumentException("一页的 link 有 3 个页码");
            }
        }
    }

    /**
     * A section already marked answered is skipped, so its stored verdict is never recomputed.
     * qs.endTime is passed as qt, where 4 selects the fill-in comparison, and states[0] is always
     * true, so answered becomes true.
     */
    public static void updateAnswerState(QuestionSection qs) {
        if (qs == null || qs.owner.answered) {
            return;
        }
        boolean[] states = computeCorrectness(qs.endTime, qs.items, qs.owner.answers);
        qs.owner.answered = states[0];
        qs.owner.correct = states[1];
    }

    /**
     * Appends one trimmed answer without removing earlier ones, and the owner's verdict reflects
     * only this answer. It is compared case-insensitively with the first item marked correct; with
     * no such item, correct keeps the false given to the constructor. Requires a logged-in user.
     */
    public static void addAnswer(QuestionSection qs, String itemAnswer) {
        itemAnswer = itemAnswer.trim();
        // 用户提交
        MemberAnswer ma = new MemberAnswer(qs.index, qs.startTime, itemAnswer, false, 0, VVPApplication.instance.user.id, true);
        if (!qs.items.isEmpty()) {
            for (int j = 0; j < qs.items.size(); j++) {
                Answer bqa = qs.items.get(j);
                if (bqa.correct) {
                    // 填空题不区分大小写
                    ma.correct = bqa.content.equalsIgnoreCase(ma.content);
                    break;
                }
            }
        }
        qs.owner.answers.add(ma);
        qs.owner.answered = true;
        qs.owner.correct = ma.correct;
    }

    /**
     * result must run parallel to qs.items: entry i is checked against item i, and a selected
     * entry whose content differs throws IllegalStateException. Correct items are counted only
     * over the first result.size() positions.
     */
    public static void applySelection(QuestionSection qs, ArrayList<QuestionSelectionItem> result) {
        int correctCount = 0;
        int s = result.size();

        for (int i = 0; i < s; i++) {
            QuestionSelectionItem item = result.get(i);
            Answer bqi = qs.items.get(i);
            // 正确答案有多少个
            if (bqi.correct) {
                correctCount++;
            }
            // 用户提交
            if (item.selected) {
                if (!bqi.content.equalsIgnoreCase(item.answer.content)) {
                    throw new IllegalStateException();
                }
                MemberAnswer oma = new MemberAnswer(qs.index, qs.startTime, item.answer.content, bqi.correct, bqi.order, VVPApplication.instance.user.id, true);
                qs.owner.answers.add(oma);
            }
        }

        // 用户答对了几个
        int userAnswerRight = 0;
        // 用户提交了几个答案
        int userAnswerCount = qs.owner.answers.size();
        for (MemberAnswer ma : qs.owner.answers) {
            if (ma.correct) {
                userAnswerRight++;
            }
        }
        // Example: items 0 and 2 correct gives correctCount 2; selecting 0 and 2 gives two correct
        // answers, so the result is true; selecting 0, 1 and 2 gives three answers, so it is
        // false.
        boolean answerRight = correctCount != 0 && userAnswerRight == correctCount && userAnswerCount == correctCount;
        qs.owner.answered = true;
        qs.owner.correct = answerRight;
    }

    /**
     * Returns {answered, correct}, where answered is always true. For qt 4 any single correct
     * answer is enough. For other types every answer must be correct, and the number of answers
     * must equal the number of correct items. Example: items [T,F,T] with answers of order 0 and 2
     * give 2 = 2 = 2, so true; with order 0 only, false. With no correct items the result is
     * always false.
     */
    public static boolean[] computeCorrectness(int qt, ArrayList<Answer> items, ArrayList<MemberAnswer> userAnswers) {
        boolean wellDone = false;
        int correctCount = 0;
        // 正确答案
        if (qt != 4) {
            for (Answer bqa : items) {
                if (bqa.correct) {
                    correctCount++;
                }
            }
        }

        // 用户提交
        for (MemberAnswer ma : userAnswers) {
            // Answers already judged keep their stored verdict; only new ones are evaluated, and
            // each is then marked judged so it is not evaluated again.
            if (!ma.judged) {
                if (items.isEmpty()) {
                    ma.correct = false;
                } else {
                    try {
                        // In the choice branch ma.order is used as an index into items; an order
                        // outside the list is caught below and counts as wrong.
                        if (qt == 4) {
                            Answer bqa = items.get(0);
                            if (bqa.correct) {
                                // 填空题不区分大小写
                                ma.correct = bqa.content.trim().equalsIgnoreCase(ma.content.trim());
                            } else {
                                ma.correct = false;
                            }
                        } else {
                            // 默认作为选择题，对应顺序比较
                            ma.correct = items.get(ma.order).correct;
                        }
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                        ma.correct = false;
                    }
                }
                ma.judged = true;
            }
        }

        // 用户答对了几个
        int userAnswerRight = 0;
        // 用户提交了几个答案
        int userAnswerCount = userAnswers.size();
        for (MemberAnswer ma : userAnswers) {
            if (ma.correct) {
                if (qt == 4) {
                    wellDone = true;
                    break;
                } else {
                    userAnswerRight++;
                }
            }
        }
        if (qt != 4) {
            wellDone = correctCount != 0 && userAnswerRight == correctCount && userAnswerCount == correctCount;
        }
        return new boolean[]{true, wellDone};
    }

    /**
     * Runs on the calling thread; refreshQuestionItems calls it from the io thread, and the
     * session is closed even if the save throws.
     */
    public static void saveAnswer(final QuestionSection qs) {
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            MemberAnswerDao.getInstance().saveQuestionAnswers(db, qs);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    /**
     * Stops at the first link whose section equals the event's, so only one view is refreshed; it
     * runs on the caller's thread.
     */
    public static void refreshAnsweredItem(QuestionAnsweredEvent event, ArrayList<MediaControlData> allItems) {
        for (MediaControlData mcd : allItems) {
            if (mcd.link.questionSection != null && mcd.link.questionSection.equals(event.section)) {
                mcd.refresh();
                break;
            }
        }
    }

    /**
     * Unlike refreshAnsweredItem, every question link whose section index equals event.questionId
     * is updated, not only the first.
     */
    public static void refreshRelatedItems(final QuestionStateEvent event , ArrayList<MediaControlData> allItems) {
        Flowable.fromIterable(allItems)
            .subscribeOn(Schedulers.io())
            .filter(new Predicate<MediaControlData>() {
                @Override
                public boolean test(MediaControlData mediaControlData) {
                    return mediaControlData.link.showType == 7 && mediaControlData.link.questionSection != null && mediaControlData.link.questionSection.index == event.questionId;
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Consumer<MediaControlData>() {
                @Override
                public void accept(MediaControlData mediaControlData) {
                    mediaControlData.updateState(event.state);
                }
            });
    }

    public static void postPageChange(int checkedStatus, int pageIndex) {
        EventBus.getDefault().post(new LinkStateRequestEvent(checkedStatus, pageIndex));
    }

    /**
     * The left page is written only when checkedZero is set, the view is not single-page and the
     * layout reports a question on that page; the right page is always written. The map changes at
     * once, so a following postMediaControl sees the new state even before the queued write
     * finishes. Requires a logged-in user.
     */
    public static void setPageAnswer(boolean checkedZero, boolean isSinglePage, final PdfPageInfo pageInfo, final boolean checkedStatus) {
        // 处理左页
        if (checkedZero && !isSinglePage && PdfPageLayout.hasQuestion(pageInfo.startPage, pageInfo.leftPage, pageInfo.oddNumber)) {
            pageInfo.checkedPages.put(pageInfo.leftPage, checkedStatus);
            // 保存入库
            updateQuestionAsync(pageInfo.bookId, pageInfo.leftPage, VVPApplication.instance.user.id, checkedStatus);
        }

        // 处理右页
        pageInfo.checkedPages.put(pageInfo.rightPage, checkedStatus);

        // 保存入库
        updateQuestionAsync(pageInfo.bookId, pageInfo.rightPage, VVPApplication.instance.user.id, checkedStatus);

        // The event carries the right page, so only the helper at that position reacts to it in
        // refreshQuestionItems.
        EventBus.getDefault().post(new PageAnswerEvent(pageInfo.rightPage));
    }

    /**
     * Each write runs on the application executor with its own extra-database session, which is
     * closed in finally even if saveCheckStatus throws.
     */
    private static void updateQuestionAsync(final int bookId, final int pageIndex, final int memberId, final boolean checkedStatus) {
        VVPApplication.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
                try {
                    CheckStatusDao.getInstance().saveCheckStatus(db, bookId, pageIndex, memberId, checkedStatus);
                } finally {
                    ExtraDbSessionHolder.getInstance().closeDatabase();
                }
            }
        });
    }
}
