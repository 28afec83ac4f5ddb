/*
 * Stand-in for Polly's voices (com.amazonaws.services.polly.model.VoiceId); each name is the one
 * Polly's API takes.
 */
package com.amazonaws.services.polly.model;

public enum VoiceId {
    Amy, Astrid, Brian, Carla, Carmen, Celine, Chantal, Conchita, Enrique, Filiz, Giorgio, Hans, Ivy,
    Jacek, Joey, Justin, Liv, Lotte, Mads, Maja, Marlene, Mathieu, Maxim, Miguel, Mizuki, Naja,
    Nicole, Penelope, Ricardo, Ruben, Russell, Salli, Tatyana, Vitoria
}
