package com.symevan;

/**
 * Placeholder class
 */
class Placeholder {
}
