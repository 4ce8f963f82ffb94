/*
 * Maps annotated Java objects to rows of a SQLite database by reflection, on top of
 * SQLiteOpenHelper. Each operation takes the table name from @DatabaseTable or the simple class
 * name, and the id column from the @DatabaseField on the field that DBUtils.getIdColumn returns.
 * It then runs SQL with a bracket-quoted table name and ? arguments. Saves query for the id first,
 * then insert or update; loads fill objects through DBUtils.fillObjectWithCursor. All
 * findAssociateObjects overloads end in the eight-argument query builder. Most public methods
 * catch every exception and only print it, so a failure shows up as nothing written, false, or an
 * empty or partial list.
 */
package com.fenvoto.di.json;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.DatabaseTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BaseDao extends SQLiteOpenHelper {
	private static final String TAG = "BaseDao";

	/**
	 * Passes a null cursor factory, so the platform default cursors are used.
	 */
	public BaseDao(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Both lifecycle hooks are empty in this class, so BaseDao itself neither creates nor migrates
	 * any table that the queries below expect.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * If object exist in the database, do update, otherwise insert
	 * 
	 * @param object
	 */
	public void saveOrUpdate(Object object) {
		try {
			// The annotation's tableName wins only when non-empty; e.g. an unannotated class Note
			// maps to table "Note".
			DatabaseTable databaseTable = object.getClass().getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = object.getClass().getSimpleName();
			}
			// The id column name is the annotation's columnName if set, else the Java field name;
			// if the id field has no DatabaseField annotation, the dereference throws and the
			// catch ends the save with nothing written.
			Field idField = DBUtils.getIdColumn(object.getClass());
			DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
			String idColumnName = "";
			if (TextUtils.isEmpty(databaseField.columnName())) {
				idColumnName = idField.getName();
			} else {
				idColumnName = databaseField.columnName();
			}
			ContentValues contentValues = DBUtils.fillContentValuesWithObject(object);
			// When DBUtils reports a type field, its name is used as a column holding the concrete
			// class name, which findAssociateObjects later filters on so that several classes can
			// share one table.
			Field type = DBUtils.getObjectType(object.getClass());
			if (type != null) {
				contentValues.put(type.getName(), object.getClass().getName());
			}
			// Needed before any idField.get call, including the one inside objectExist, or reading
			// a private id field throws IllegalAccessException.
			idField.setAccessible(true);
			// A separate select on the id decides between insert and update, so an object whose id
			// already has a row is overwritten, not duplicated.
			if (!objectExist(object, tableName, idField)) {
				// Square brackets quote the table name so names that are SQLite keywords still
				// work.
				getWritableDatabase().insert("[" + tableName + "]", null, contentValues);
			} else {
				// The id is turned into text with "" +, e.g. Long 42 becomes "42"; a null id
				// becomes "null" and matches no normal row.
				getWritableDatabase().update("[" + tableName + "]", contentValues, idColumnName + "=?",
						new String[] { "" + idField.get(object) });
			}
		} catch (Exception e) {
			// Errors are printed and swallowed; the caller gets no signal that the write failed.
			e.printStackTrace();
		}
	}

	/**
	 * Deletes rows whose id column equals the object's id as text; no match is a silent no-op, and
	 * any exception is printed and dropped.
	 */
	public void delete(Object object) {
		try {
			DatabaseTable databaseTable = object.getClass().getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = object.getClass().getSimpleName();
			}
			Field idField = DBUtils.getIdColumn(object.getClass());
			DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
			String idColumnName = "";
			if (TextUtils.isEmpty(databaseField.columnName())) {
				idColumnName = idField.getName();
			} else {
				idColumnName = databaseField.columnName();
			}
			idField.setAccessible(true);
			getWritableDatabase().delete("[" + tableName + "]", idColumnName + "=?",
					new String[] { "" + idField.get(object) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same table, id, type-column and insert-or-update steps as saveOrUpdate; only the
	 * ContentValues come from DBUtils.fillContentValuesWithObjectIfFieldExist.
	 */
	public void saveOrUpdateIfFieldExist(Object object) {
		try {
			DatabaseTable databaseTable = object.getClass().getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = object.getClass().getSimpleName();
			}
			Field idField = DBUtils.getIdColumn(object.getClass());
			DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
			String idColumnName = "";
			if (TextUtils.isEmpty(databaseField.columnName())) {
				idColumnName = idField.getName();
			} else {
				idColumnName = databaseField.columnName();
			}
			ContentValues contentValues = DBUtils.fillContentValuesWithObjectIfFieldExist(object);
			Field type = DBUtils.getObjectType(object.getClass());
			if (type != null) {
				contentValues.put(type.getName(), object.getClass().getName());
			}
			idField.setAccessible(true);
			if (!objectExist(object, tableName, idField)) {
				getWritableDatabase().insert("[" + tableName + "]", null, contentValues);
			} else {
				getWritableDatabase().update("[" + tableName + "]", contentValues, idColumnName + "=?",
						new String[] { "" + idField.get(object) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If object exist in the database, do update, otherwise insert
	 * 
	 * @param object
	 */
	protected void saveOrUpdate(SQLiteDatabase database, Object object) {
		// Runs the existence check and the write on the given database rather than calling
		// getWritableDatabase, e.g. with the database handed to a lifecycle hook.
		try {
			DatabaseTable databaseTable = object.getClass().getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = object.getClass().getSimpleName();
			}
			Field idField = DBUtils.getIdColumn(object.getClass());
			DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
			String idColumnName = "";
			if (TextUtils.isEmpty(databaseField.columnName())) {
				idColumnName = idField.getName();
			} else {
				idColumnName = databaseField.columnName();
			}
			ContentValues contentValues = DBUtils.fillContentValuesWithObject(object);
			Field type = DBUtils.getObjectType(object.getClass());
			if (type != null) {
				contentValues.put(type.getName(), object.getClass().getName());
			}
			idField.setAccessible(true);
			// Uses the private objectExist overload so the check and the write go through the same
			// database object.
			if (!objectExist(database, object, tableName, idField)) {
				database.insert("[" + tableName + "]", null, contentValues);
			} else {
				database.update("[" + tableName + "]", contentValues, idColumnName + "=?", new String[] { ""
						+ idField.get(object) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the id already set on resultObject, queries that row and fills the same instance in
	 * place; returns true only when a row was found and filled, false on no row or any exception.
	 */
	public boolean loadObjectById(Object resultObject) {
		try {
			DatabaseTable databaseTable = resultObject.getClass().getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = resultObject.getClass().getSimpleName();
			}
			Field idField = DBUtils.getIdColumn(resultObject.getClass());
			DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
			String idColumnName = "";
			if (TextUtils.isEmpty(databaseField.columnName())) {
				idColumnName = idField.getName();
			} else {
				idColumnName = databaseField.columnName();
			}
			idField.setAccessible(true);
			Cursor cursor = getReadableDatabase().rawQuery(
					"select * from [" + tableName + "] where " + idColumnName + "=?",
					new String[] { "" + idField.get(resultObject) });
			try {
				// Only the first matching row is used; any further rows with the same id are
				// ignored.
				if (cursor.moveToNext()) {
					DBUtils.fillObjectWithCursor(cursor, resultObject);
					return true;
				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Unlike the public save methods this lets exceptions propagate, so callers must catch them;
	 * idField must already be accessible.
	 */
	public boolean objectExist(Object resultObject, String tableName, Field idField) throws Exception {
		DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
		String idColumnName = "";
		if (TextUtils.isEmpty(databaseField.columnName())) {
			idColumnName = idField.getName();
		} else {
			idColumnName = databaseField.columnName();
		}
		Cursor cursor = getReadableDatabase().rawQuery(
				"select " + idColumnName + " from [" + tableName + "] where " + idColumnName + " = ? ",
				new String[] { "" + idField.get(resultObject) });
		try {
			// moveToFirst is false on an empty result, so the answer is whether at least one row
			// has this id; the finally closes the cursor in both cases.
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Same check as the public objectExist, but queried through the supplied database.
	 */
	private boolean objectExist(SQLiteDatabase database, Object resultObject, String tableName, Field idField)
			throws Exception {
		DatabaseField databaseField = idField.getAnnotation(DatabaseField.class);
		String idColumnName = "";
		if (TextUtils.isEmpty(databaseField.columnName())) {
			idColumnName = idField.getName();
		} else {
			idColumnName = databaseField.columnName();
		}
		Cursor cursor = database.rawQuery(
				"select " + idColumnName + " from [" + tableName + "] where " + idColumnName + " = ? ",
				new String[] { "" + idField.get(resultObject) });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz) {
		// Returns every row of the class's table, narrowed only by the type column if the class
		// has one.
		return findAssociateObjects(clazz, null, null, null, null);
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName) {
		// Narrows to rows whose associateFieldName column equals the id of associateObject.
		return findAssociateObjects(clazz, associateObject, associateFieldName, null, null);
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @param order
	 *            order by SQL:"ORDER BY _id DESC"
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName, String order) {
		// The order text is appended verbatim after the filters.
		return findAssociateObjects(clazz, associateObject, associateFieldName, null, null, order, 0, 0);
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @param expressions
	 * @param expressionArguments
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName, String[] expressions, String[] expressionArguments) {
		return findAssociateObjects(clazz, associateObject, associateFieldName, expressions, expressionArguments, null,
				0, 0);
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @param expressions
	 * @param expressionArguments
	 * @param order
	 *            order by SQL:"ORDER BY _id DESC"
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName, Map<String, String> expressionsMap, String[] expressions, String[] expressionArguments,
			String order, int pageStart, int pageSize) {
		// expressionsMap must not be null, since its size is read unconditionally; map entries
		// come first in keySet order, then the arrays, e.g. map {"and age>?":"18"} plus ["and
		// name=?"], ["Bob"] gives ["and age>?","and name=?"] and ["18","Bob"].
		String[] expressionsAll = null;
		if (expressions == null) {
			expressionsAll = new String[expressionsMap.size()];
		} else {
			expressionsAll = new String[expressionsMap.size() + expressions.length];
		}
		String[] expressionArgumentsAll = null;
		if (expressionArguments == null) {
			expressionArgumentsAll = new String[expressionsMap.size()];
		} else {
			expressionArgumentsAll = new String[expressionsMap.size() + expressionArguments.length];
		}
		int index = 0;
		for(String expression : expressionsMap.keySet()){
			expressionsAll[index] = expression;
			expressionArgumentsAll[index] = expressionsMap.get(expression);
			index++;
		}
		// Array entries are offset by the map size so they land after the map entries.
		for(int i = 0; expressions != null && i < expressions.length; i++){
			expressionsAll[expressionsMap.size() + i] = expressions[i];
		}
		for(int i = 0; expressionArguments != null && i < expressionArguments.length; i++){
			expressionArgumentsAll[expressionsMap.size() + i] = expressionArguments[i];
		}
		return findAssociateObjects(clazz, associateObject, associateFieldName, expressionsAll, expressionArgumentsAll, order, pageStart,
				pageSize);
	}
	
	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @param order
	 *            order by SQL:"ORDER BY _id DESC"
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName, Map<String, String> expressionsMap, String order, int pageStart, int pageSize) {
		// Each key is an SQL fragment and its value the argument for it; since key and value are
		// copied together, their placeholder order stays paired whatever order the map iterates
		// in.
		String[] expressions = new String[expressionsMap.size()];
		String[] expressionArguments = new String[expressionsMap.size()];
		int index = 0;
		for(String expression : expressionsMap.keySet()){
			expressions[index] = expression;
			expressionArguments[index] = expressionsMap.get(expression);
			index++;
		}
		return findAssociateObjects(clazz, associateObject, associateFieldName, expressions, expressionArguments, order, pageStart,
				pageSize);
	}

	/**
	 * Find all objects
	 * 
	 * @param clazz
	 * @param <T>
	 * @param expressions
	 * @param expressionArguments
	 * @param order
	 *            order by SQL:"ORDER BY _id DESC"
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, String[] expressions, String[] expressionArguments,
			String order) {
		// Queries without any association filter.
		return findAssociateObjects(clazz, null, null, expressions, expressionArguments, order, 0, 0);
	}

	/**
	 * Find All objectes
	 * 
	 * @param clazz
	 * @param <T>
	 * @param associateFieldName
	 * @param expressions
	 * @param expressionArguments
	 * @param order
	 * @param pageStart
	 * @param pageSize
	 * @return
	 */
	public <T, S extends T> List<T> findAssociateObjects(Class<S> clazz, Object associateObject,
			String associateFieldName, String[] expressions, String[] expressionArguments, String order, int pageStart,
			int pageSize) {
		List<T> results = new ArrayList<T>();
		try {
			DatabaseTable databaseTable = clazz.getAnnotation(DatabaseTable.class);
			String tableName = "";
			if (databaseTable != null && !TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = databaseTable.tableName();
			} else {
				tableName = clazz.getSimpleName();
			}
			// idField stays null when associateObject is null; passing associateFieldName then
			// throws at idField.get, and the catch returns an empty list.
			Field idField = null;
			if (associateObject != null) {
				idField = DBUtils.getIdColumn(associateObject.getClass());
			}
			// "where 1=1" lets every later filter start uniformly with " and ".
			String sql = "select * from [" + tableName + "] where 1=1";
			List<String> argumentList = new ArrayList<String>();
			if (associateFieldName != null) {
				sql += " and " + associateFieldName + "=?";
				// The value compared is associateObject's id, not a field of clazz.
				argumentList.add("" + idField.get(associateObject));
			}
			Field type = DBUtils.getObjectType(clazz);
			if (type != null) {
				sql += " and " + type.getName() + "=?";
				String className = clazz.getName();
				argumentList.add(className);
			}
			// Fragments are joined with only a space, so each must carry its own connective, e.g.
			// "and age>?".
			for (int i = 0; expressions != null && i < expressions.length; i++) {
				sql += " " + expressions[i];
			}
			// Arguments are bound in this order: association id, class name, expression arguments,
			// then paging values; the expression arguments must match their placeholders in the
			// same order.
			for (int i = 0; expressionArguments != null && i < expressionArguments.length; i++) {
				argumentList.add(expressionArguments[i]);
			}
			if (order != null) {
				sql += " " + order;
			}
			// A pageSize of 0 disables paging; otherwise SQLite reads "limit ?,?" as offset then
			// count, e.g. pageStart 20 and pageSize 10 return rows 21 to 30.
			if (pageSize != 0) {
				sql += " limit ?,?";
				argumentList.add(pageStart + "");
				argumentList.add(pageSize + "");
			}
			// With no arguments, null is passed to rawQuery instead of an empty array.
			String[] arguments = null;
			if (argumentList.size() != 0) {
				arguments = new String[argumentList.size()];
				for (int i = 0; i < argumentList.size(); i++) {
					arguments[i] = argumentList.get(i);
					Log.d(TAG, "args[" + i + "]" + arguments[i]);
				}
			}
			Log.d(TAG, "sql:" + sql);
			Cursor cursor = getReadableDatabase().rawQuery(sql, arguments);
			try {
				while (cursor.moveToNext()) {
					// clazz needs an accessible no-argument constructor; if creating or filling a
					// row fails mid-loop, the rows already read are kept and returned.
					T resultObject = clazz.newInstance();
					DBUtils.fillObjectWithCursor(cursor, resultObject);
					results.add(resultObject);
				}
			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Empty when nothing matched or the query failed before reading any row.
		return results;
	}
}
