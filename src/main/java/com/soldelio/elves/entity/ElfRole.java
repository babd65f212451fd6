package com.soldelio.elves.entity;

/** Specialisation within a profession. */
public enum ElfRole {
    /**
     * A specialisation, separate from the ElfProfession an elf holds.
     */
    TRADER,
    SMITH
}
