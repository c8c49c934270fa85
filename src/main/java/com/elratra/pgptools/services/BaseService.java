/*
 * Abstract Service base that adds only a protected TAG holding "BaseService".
 */
package com.elratra.pgptools.services;

import android.app.Service;

public abstract class BaseService extends Service {
	protected static final String TAG = BaseService.class.getSimpleName();
}
