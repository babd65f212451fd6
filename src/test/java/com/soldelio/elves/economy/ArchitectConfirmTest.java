package com.soldelio.elves.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ArchitectConfirmTest {

    @Test
    void armDebounceConfirmAndRearm() {
        ArchitectConfirm confirm = new ArchitectConfirm();
        assertEquals(ArchitectConfirm.Outcome.ARMED, confirm.click(3, 1000));
        assertEquals(ArchitectConfirm.Outcome.DEBOUNCED, confirm.click(3, 1005));
        assertEquals(ArchitectConfirm.Outcome.CONFIRMED, confirm.click(3, 1012));
        // the confirm consumed the arm: the next click starts fresh
        assertEquals(ArchitectConfirm.Outcome.ARMED, confirm.click(3, 1013));
        // another selection re-arms; a click past the window re-arms too
        assertEquals(ArchitectConfirm.Outcome.ARMED, confirm.click(4, 1030));
        assertEquals(ArchitectConfirm.Outcome.ARMED, confirm.click(4, 1131));
        confirm.disarm();
        assertEquals(ArchitectConfirm.Outcome.ARMED, confirm.click(4, 1150));
    }
}
