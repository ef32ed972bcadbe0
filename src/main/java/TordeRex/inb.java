/*
 * The five formats gnb.c() sorts SQL type codes into; unlisted codes end up as STRING.
 */
package TordeRex;

/**
 * The format of a constant (gnb.c()).
 */
enum inb {
    BOOLEAN, DATETIME, NUMBER, NULL, STRING
}
