/*
 * Keeps a last-in, first-out record of notes manager screens as pairs of a screen class and its
 * argument bundle. Push appends, pop drops the newest entry, and the getter returns the live list
 * for replay.
 */
package com.melvivik.android.etext.controller.notesmanager;

import android.os.Bundle;

import java.util.ArrayList;

public class NotesManagerSaveState {

    /**
     * One recorded screen: the class to instantiate and the arguments to give it.
     */
    public class ManagerSubState {

        Class <?> classState;
        Bundle argState;

        public ManagerSubState(Class <?> classState, Bundle argState) {
            this.classState = classState;
            this.argState = argState;
        }

        public Class <?> getClassState() {
            return classState;
        }

        public Bundle getArgState() {
            return argState;
        }
    }

    /**
     * Oldest entry first, and the last entry is the top screen.
     */
    ArrayList<ManagerSubState> noteStates;
   
    public NotesManagerSaveState() {
        noteStates = new ArrayList<>();
    }

    public void pushSaveState(Class<?> classState, Bundle argState) {
        ManagerSubState newState = new ManagerSubState(classState, argState);
        noteStates.add(newState);
    }

    public void popSaveState () {
        // Popping an empty record does nothing.
        if (noteStates.size() == 0) return;
        int index = noteStates.size() - 1;
        noteStates.remove(index);
    }

    public ArrayList<ManagerSubState> getManagerSubStates() {
        // Returns the field itself, not a copy.
        return noteStates;
    }
}
