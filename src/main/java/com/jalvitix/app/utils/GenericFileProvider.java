/*
 * An empty FileProvider subclass; all behavior comes from the androidx FileProvider.
 */
package com.jalvitix.app.utils;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
