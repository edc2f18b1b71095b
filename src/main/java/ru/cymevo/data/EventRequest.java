package ru.cymevo.data;

/**
 * An event request carries the same fields as an action.
 */
public class EventRequest extends Action {
}
