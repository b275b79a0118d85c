/*
 * Pairs a section's position in the book with its title, as listed in the epub contents menu.
 */
package com.bravano.vvportal.viewer.epub.model;

/**
 * One section (chapter file) of an epub book: its place in the book and its title.
 */
public class SectionItem {
    public int index;
    public String title;

    public SectionItem(int index, String title) {
        this.index = index;
        this.title = title;
    }
}
