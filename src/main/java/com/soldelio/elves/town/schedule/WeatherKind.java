package com.soldelio.elves.town.schedule;

/** The weather a plan is made under, from dry to wet: thunder always comes with rain. */
public enum WeatherKind {
    CLEAR,
    RAIN,
    THUNDER
}
