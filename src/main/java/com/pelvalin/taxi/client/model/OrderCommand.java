/*
 * Fixed set of order commands, each with an integer code from 1 to 5 and a display label; unlike
 * CarClass, there is no lookup from a code back to its constant.
 */
package com.pelvalin.taxi.client.model;

public enum OrderCommand {
	CallBack(1, "Перезвонить"),
	ClientNotOut(2, "Не вышли"),
	CoverMe(3, "Подстраховка"),
	SendMessage(4, "Сообщение"),
	OpenYandexNavigator(5, "Открыть навигатор");

	private int code;
	private String label;

	OrderCommand(int code, String label) {
		this.code = code;
		this.label = label;
	}

	public int getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
