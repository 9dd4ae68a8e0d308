package com.melnenia.lib.beans;

/**
 * Тип терминала
 */
public enum TerminalType {
    /**
     * Датекс
     */
    DATECS_DRD50,
    /**
     * Ingenico rp750x
     */
    INGENICO_RP750X,
    /**
     * QPos
     */
    GARDAZO_QPOS
}
