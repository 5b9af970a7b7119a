/*
 * Stand-in for the platform's document sharing service. The add-on only holds it (the constructor
 * of WebConferencingService takes one) and calls nothing on it.
 */
package org.welvelix.wcm.ext.component.document.service;

/**
 * Shares documents.
 */
public class ShareDocumentService {
}
