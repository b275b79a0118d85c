package com.bravano.vvportal.viewer.pdf;

import b.a.d.g;
import b.a.d_2;
import b.a.e_2;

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
        // Events for other pages are ignored.
        if (event.page != position) {
            return;
        }

        b.a.c_2.a(linkData)
            .b(b.a.g.a_2.a())
            .a(new g<MediaControlData>() {
                @Override
                public boolean a(MediaControlData mediaControlData) {
                    // Only type 7 links are processed.
                    return mediaControlData.link.type == 7;
                }
            })
            .a(new b.a.d.e<MediaControlData, MediaControlData>() {
                @Override
                public MediaControlData a(MediaControlData mediaControlData) {
                    QuestionSection qs = mediaControlData.link.question;
                    // The answer is judged before it is saved, so the stored answers carry the
                    // correct/judged flags.
                    updateAnswerState(qs);
                    saveAnswer(qs);
                    return mediaControlData;
                }
            })
            .a(b.a.a.b.a_2.a())
            .a(new b.a.d.d<MediaControlData>() {
                @Override
                public void a(MediaControlData mediaControlData) {
                    // This runs after the judge-and-save step for each link.
                    mediaControlData.refresh();
                }
            });
    }

    public static void handlePageRefresh(int position, final LinkStateRequestEvent event, final ArrayList<MediaControlData> linkData, final PdfPageInfo pageInfo) {
        if (event.position != position) {
            return;
        }
        // Holds up to two distinct page numbers found among the type 7 links. -1 means none.
        final int[] pages = new int[]{-1, -1};

        b.a.c_2.a(new e_2<MediaControlData>() {
            @Override
            public void a(d_2<MediaControlData> d) {
                for (MediaControlData mcd : linkData) {
                    if (mcd.link.type == 7) {
                        d.a(mcd);
                    }
                }
                // Completing the stream triggers the completion callback, which posts the link
                // state.
                d.a();
            }
        }, b.a.a_2.BUFFER)
                .b(b.a.g.a_2.a())
                .a(new b.a.d.d<MediaControlData>() {
                    @Override
                    public void a(MediaControlData mediaControlData) {
                        recordPage(mediaControlData, pages);
                    }
                }, new b.a.d.d<Throwable>() {
                    @Override
                    public void a(Throwable throwable) {

                    }
                }, new b.a.d.a_2() {
                    @Override
                    public void a() {
                        postMediaControl(pages, pageInfo, event);
                    }
                });

    }

    private static void postMediaControl(int[] pages, PdfPageInfo pageInfo, LinkStateRequestEvent event) {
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
        org.greenrobot.eventbus.c_2.a().c(stateEvent);
    }

    /**
     * Example: links on pages 4, 5, 4 give {4, 5}. A further link on page 6 throws, because one
     * view may span at most two pages.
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

    public static void updateAnswerState(QuestionSection qs) {
        // A question already marked answered is not judged again.
        if (qs == null || qs.owner.answered) {
            return;
        }
        boolean[] states = computeCorrectness(qs.endTime, qs.items, qs.owner.answers);
        // states[0] is always true here, so after this call the question counts as answered.
        qs.owner.answered = states[0];
        qs.owner.correct = states[1];
    }

    public static void addAnswer(QuestionSection qs, String itemAnswer) {
        // The answer must not be null. Only the first item marked correct is compared. If there is
        // none, the answer keeps the constructor's false.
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

    public static void applySelection(QuestionSection qs, ArrayList<QuestionSelectionItem> result) {
        int correctCount = 0;
        int s = result.size();

        for (int i = 0; i < s; i++) {
            QuestionSelectionItem item = result.get(i);
            // result and qs.items are walked in parallel. A result longer than items throws
            // IndexOutOfBoundsException.
            Answer bqi = qs.items.get(i);
            // 正确答案有多少个
            if (bqi.correct) {
                correctCount++;
            }
            // 用户提交
            if (item.selected) {
                // A selected entry whose text differs from the item at the same position throws.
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
        // Example: two correct options, with the user submitting exactly those two, gives 2 == 2
        // == 2, which is correct. A third submission, or a question with no correct option, makes
        // it wrong.
        boolean answerRight = correctCount != 0 && userAnswerRight == correctCount && userAnswerCount == correctCount;
        qs.owner.answered = true;
        qs.owner.correct = answerRight;
    }

    /**
     * qt 4 is judged as fill-in by text. Anything else is judged as choice by each answer's index.
     * The result is {answered (always true), correct}.
     */
    public static boolean[] computeCorrectness(int qt, ArrayList<Answer> items, ArrayList<MemberAnswer> userAnswers) {
        boolean wellDone = false;
        int correctCount = 0;
        // 正确答案
        if (qt != 4) {
            // For qt 4 the correct count is never used, so it is skipped.
            for (Answer bqa : items) {
                if (bqa.correct) {
                    correctCount++;
                }
            }
        }

        // 用户提交
        for (MemberAnswer ma : userAnswers) {
            if (!ma.judged) {
                // With no items, every unjudged answer is wrong.
                if (items.isEmpty()) {
                    ma.correct = false;
                } else {
                    try {
                        if (qt == 4) {
                            Answer bqa = items.get(0);
                            if (bqa.correct) {
                                // 填空题不区分大小写
                                ma.correct = bqa.content.trim().equalsIgnoreCase(ma.content.trim());
                                // This stops judging at the first correct fill-in answer. Any
                                // later answers in the list are left as they were.
                                break;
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
                // For qt 4, one correct answer is enough. The count rule below applies only to
                // choice questions.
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

    public static void saveAnswer(final QuestionSection qs) {
        // Each open is paired with the close in finally, even if saving throws.
        DatabaseHelper db = ExtraDbSessionHolder.getInstance().openDatabase();
        try {
            MemberAnswerDao.getInstance().saveQuestionAnswers(db, qs);
        } finally {
            ExtraDbSessionHolder.getInstance().closeDatabase();
        }
    }

    public static void refreshAnsweredItem(QuestionAnsweredEvent event, ArrayList<MediaControlData> allItems) {
        for (MediaControlData mcd : allItems) {
            // Only the first link for this section is refreshed.
            if (mcd.link.question != null && mcd.link.question.equals(event.section)) {
                mcd.refresh();
                break;
            }
        }
    }

    public static void refreshRelatedItems(final QuestionStateEvent event , ArrayList<MediaControlData> allItems) {
        b.a.c_2.a(allItems)
            .b(b.a.g.a_2.a())
            .a(new g<MediaControlData>() {
                @Override
                public boolean a(MediaControlData mediaControlData) {
                    return mediaControlData.link.type == 7 && mediaControlData.link.question != null && mediaControlData.link.question.index == event.questionId;
                }
            })
            .a(b.a.a.b.a_2.a())
            .a(new b.a.d.d<MediaControlData>() {
                @Override
                public void a(MediaControlData mediaControlData) {
                    mediaControlData.updateState(event.state);
                }
            });
    }

    public static void postPageChange(int checkedStatus, int pageIndex) {
        org.greenrobot.eventbus.c_2.a().c(new LinkStateRequestEvent(checkedStatus, pageIndex));
    }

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

        // The event carries the right page. refreshQuestionItems compares event.page with its
        // position, so only that page reacts.
        org.greenrobot.eventbus.c_2.a().c(new PageAnswerEvent(pageInfo.rightPage));
    }

    private static void updateQuestionAsync(final int bookId, final int pageIndex, final int memberId, final boolean checkedStatus) {
        // The database write runs on the executor. checkedPages above is already updated in memory
        // before the write finishes.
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
