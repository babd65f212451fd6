package com.soldelio.elves.entity;

/** Behavioural state layered over the schedule. */
public enum ElfState {
    /**
     * Declaration order fixes the ordinals; reordering changes them.
     */
    WORK,
    GO_HOME,
    SLEEP,
    IDLE,
    SEEKING
}
