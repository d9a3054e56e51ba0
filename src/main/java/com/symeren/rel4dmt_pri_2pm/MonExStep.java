/*
 * Step codes for MonExer's exercise state: idle, holding, delay.
 */
package com.symeren.rel4dmt_pri_2pm;

class MonExStep
{
	final static int Nul = 0;
	final static int Run = 1;
	final static int Del = 2;
}
