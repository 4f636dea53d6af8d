/*
 * Callback to move a paged flow to a given step or back one page.
 */
package ru.elbedex.www.elbedex;

interface INewTopicNextStepEvent {
    void gotoNextPage(int step);
    void gotoPrevPage();
}
