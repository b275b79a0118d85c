/*
 * A background task that searches a single page's text for a keyword. It decrypts the page's
 * cached search XML, extracts the text, and builds one hit per match with a highlighted snippet. A
 * second parse of the XML fills in the rectangles for the result. The result is passed to the
 * fragment in onPostExecute. If no listener is attached at that point, the result is kept and
 * delivered when setListener is next called. The bookId, startPage and keyword travel with the
 * result so the fragment can discard stale ones.
 */
package com.bravano.vvportal.viewer.pdf.search;

import android.graphics.Color;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.bravano.vvportal.exception.SdCardUnmountedException;
import com.bravano.vvportal.helper.FileCacheHelper;
import com.bravano.vvportal.viewer.pdf.util.PdfDecryptor;
import com.bravano.vvportal.viewer.pdf.search.model.SearchHit;
import com.bravano.vvportal.viewer.pdf.search.model.SearchPage;
import com.bravano.vvportal.viewer.pdf.search.parser.PageParser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("rawtypes")
public class SearchTask extends AsyncTask {

    private SearchFragment listener;

    private SearchPage result;

    private boolean finished;

    private final int bookId;
    private final int startPage;
    private final int pageNo;
    private final String keyword;

    public SearchTask(int bookId, int startPage, int pageNo, String keyword, SearchFragment listener) {
        this.bookId = bookId;
        this.startPage = startPage;
        this.pageNo = pageNo;
        this.keyword = keyword;
        this.listener = listener;
    }

    /**
     * Matches are literal and case-insensitive. Each kept match yields a snippet with up to 5
     * characters on either side, and a match ending inside the previous snippet is skipped. For
     * example, in a 100-character text, a match at 20–23 gives snippet 15–28 and sets begin to 28.
     * A later match at 25–28 is then skipped, while one at 26–29 starts a new hit.
     */
    private ArrayList<SearchHit> findMatches(int page, String regex, String input, ArrayList<Integer> sites) {

        // The keyword is matched as literal text, so characters such as "(" or "?" are searched for
        // rather than read as a pattern.
        Pattern p = Pattern.compile(Pattern.quote(regex), Pattern.CASE_INSENSITIVE);
        Matcher matcher = p.matcher(input);
        ArrayList<SearchHit> hitList = new ArrayList<>();
        int begin = 0;
        while (matcher.find()) {
            int start = matcher.start();
            int end = matcher.end();

            // skip matches already covered by the previous snippet
            if (end <= begin)
                continue;

            SearchHit hit = new SearchHit();
            hit.setIndex(page);

            ArrayList<Integer> positions = new ArrayList<>();
            int s = (start - 5) < 0 ? 0 : (start - 5);
            int l = end + 5;
            end = l > input.length() ? input.length() : l;
            begin = end;
            String text = input.substring(s, end);

            // The keyword is literal, so the highlight length is its length.
            int lastIndex = regex.length();
            Pattern p2 = Pattern.compile(Pattern.quote(regex), Pattern.CASE_INSENSITIVE);
            // The region starts at this match's offset in the snippet, so the match and later ones
            // in the snippet are highlighted but earlier text is not. For example, s=15 and
            // start=20 give a region starting at 5.
            Matcher matcher2 = p2.matcher(text).region(start - s, text.length());
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
            while (matcher2.find()) {
                int start2 = matcher2.start();
                int end2 = start2 + lastIndex;

                spannableStringBuilder.setSpan(new ForegroundColorSpan(Color.rgb(80, 160, 255)), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                int index = s + start2;
                for (int i = 0; i < lastIndex; i++) {
                    // Positions are offsets into the page text plus one, with one entry per
                    // highlighted character. For example, a highlight at snippet offset 5 with
                    // s=15 and a 3-character keyword adds 21, 22 and 23.
                    positions.add(index + i + 1);
                }

            }

            hit.setText(spannableStringBuilder);
            hit.setPositions(positions);

            // sites gathers the positions of every hit on the page and is stored on the
            // SearchPage.
            sites.addAll(positions);

            hitList.add(hit);
        }

        return hitList;
    }

    private void notifyListener() {
        // A result is delivered only when both a listener and a result exist. A null result, as
        // returned after cancellation, is never delivered.
        if (listener != null && result != null) {
            listener.onSearchResult(bookId, startPage, pageNo, keyword, result);
        }
    }

    @SuppressWarnings("unchecked")
    protected SearchPage searchInBackground(Object... params) {

        if (this.isCancelled()) {
            return null;
        }

        SearchPage result = new SearchPage();

        try {
            // pageNo is the page being scanned; its text comes from that page's decrypted search
            // XML file.
            String filePath = FileCacheHelper.getSearchXmlFile(bookId, pageNo).getAbsolutePath();
            InputStream is = PdfDecryptor.decrypt(new File(filePath));
            PageParser parser = new PageParser();

            String xmlData = parser.extractText(is);

            if (this.isCancelled()) {
                return null;
            }
            // With missing or empty text, the result is returned without hits, sites or page index
            // being set.
            if (null != xmlData && !xmlData.equals("")) {
                ArrayList<Integer> sites = new ArrayList<Integer>();
                result.setHits(findMatches(pageNo, keyword, xmlData, sites));
                result.setSites(sites);
                result.setPageIndex(pageNo);
                is = PdfDecryptor.decrypt(new File(filePath));
                // A freshly decrypted stream of the same file feeds this second parse, which fills
                // the page's rectangles into the result.
                parser.parsePages(is, result);
            }
        } catch (SdCardUnmountedException e) {
            e.printStackTrace();
        }

        return result;
    }

    protected void deliverResult(SearchPage result) {
        this.result = result;
        // finished is set before notifying, so a listener attached later through setListener still
        // receives this result.
        finished = true;
        notifyListener();
    }

    public void setListener(SearchFragment listener) {
        this.listener = listener;
        // Used by restoreState: a task that finished while no listener was attached delivers its
        // result as soon as a listener is set.
        if (finished) {
            notifyListener();
        }
    }

    @Override
    protected Object doInBackground(Object... params) {
        return searchInBackground(params);
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Object result) {
        // This runs on the main thread, so onSearchResult can update views directly.
        deliverResult((SearchPage) result);
    }
}
