/*
 * Reflects over the fields marked with DatabaseField in a class and its superclasses to build
 * SQLite CREATE and DROP statements, to copy an object into ContentValues, to fill an object from
 * a Cursor row, and to write or read an object through a Parcel. Every path starts at
 * getClassFieldList, which builds the field list once and keeps it in the static fieldCacheMap.
 * Each method takes a column name from the annotation's columnName, or from the Java field name
 * when that is empty. The Parcel writer and reader depend on that cached list giving the same
 * field order for the same class.
 */
package com.fenvoto.di.json;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Log;

import com.fenvoto.di.json.annotations.DatabaseField;
import com.fenvoto.di.json.annotations.DatabaseTable;
import com.fenvoto.di.json.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A basic utilities over the database for reflecting the meta information of the type
 * 
 * 
 */
public class DBUtils {
	/**
	 * Used as the log tag when the generated CREATE TABLE statement is logged.
	 */
	private static final String TAG = "BaseDao";
	/**
	 * Keyed by the Class for single-class lookups and by the list of classes for several. The
	 * returned lists are the cached instances, so callers must not modify them.
	 */
	public static final HashMap<Object, List<Field>> fieldCacheMap = new HashMap<Object, List<Field>>();

	/**
	 * Get the create table SQL
	 * 
	 * @param clazz
	 * @return
	 */
	public static String getCreateTableSql(Class<?>... clazz) {
		// When several classes are passed, their fields are merged into one column set, but the
		// table name comes from clazz[0] only.
		List<Field> fields = getClassFieldList(clazz);
		StringBuffer column = new StringBuffer();
		List<String> addedColumns = new ArrayList<String>();

		for (Field field : fields) {
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
			// serialized field name
			String columnName;
			if (TextUtils.isEmpty(databaseField.columnName())) {
				columnName = field.getName();
			} else {
				columnName = databaseField.columnName();
			}

			// Column names are deduplicated here, so if two fields map to the same name, only the
			// first one defines the column, including its type and key clauses.
			if (!addedColumns.contains(columnName)) {
				addedColumns.add(columnName);

				// Each column starts with ",\n", and substring(1) below removes the first comma.
				// For example, fields id and name produce "CREATE TABLE [T](\n[id] INT PRIMARY
				// KEY,\n[name] TEXT);".
				column.append(",\n[" + columnName + "] ");
				// Some columns get a name with no type: fields of types not listed here, such as
				// float, and String fields whose dataType is not TEXT, VARCHAR, NVARCHAR or BLOB.
				if (field.getType() == int.class) {
					column.append("INT");
				} else if (field.getType() == Integer.class) {
					column.append("INTEGER");
				} else if (field.getType() == long.class || field.getType() == Long.class) {
					column.append("BIGINT");
				} else if (field.getType() == String.class) {
					if ("TEXT".equals(databaseField.dataType())) {
						column.append("TEXT");
					} else if ("VARCHAR".equals(databaseField.dataType())) {
						column.append("VARCHAR");
					} else if ("NVARCHAR".equals(databaseField.dataType())) {
						// The width comes from the annotation, so width 50 gives NVARCHAR(50).
						column.append("NVARCHAR(" + databaseField.width() + ")");
					} else if ("BLOB".equals(databaseField.dataType())) {
						column.append("BLOB");
					}
				} else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					column.append("BOOLEAN");
				}

				// The two flags are checked separately, so each one that is set appends its own
				// clause after the type.
				if (databaseField.generatedId()) {
					column.append(" PRIMARY KEY AUTOINCREMENT NOT NULL");
				}
				if (databaseField.id()) {
					column.append(" PRIMARY KEY");
				}
			}
		}
		String str = null;
		// If the classes have no annotated fields, no SQL is built and the method returns null.
		if (column.length() > 0) {

			// get the table name
			DatabaseTable databaseTable = clazz[0].getAnnotation(DatabaseTable.class);
			String tableName;
			// The table name comes from DatabaseTable.tableName when present and non-empty,
			// otherwise from the simple class name. getDropTableExistSql uses the same rule.
			if (databaseTable == null || TextUtils.isEmpty(databaseTable.tableName())) {
				tableName = clazz[0].getSimpleName();
			} else {
				tableName = databaseTable.tableName();
			}

			StringBuffer sql = new StringBuffer("CREATE TABLE [" + tableName + "](");
			sql.append(column.substring(1));
			sql.append(");");
			Log.d(TAG, sql.toString());
			str = sql.toString();
		}
		return str;
	}

	/**
	 * Uses only clazz[0] for the name, the same as getCreateTableSql, so the drop statement
	 * matches the table that the same arguments would create.
	 */
	public static String getDropTableExistSql(Class<?>... clazz) {
		DatabaseTable databaseTable = clazz[0].getAnnotation(DatabaseTable.class);
		String tableName;
		if (databaseTable == null || TextUtils.isEmpty(databaseTable.tableName())) {
			tableName = clazz[0].getSimpleName();
		} else {
			tableName = databaseTable.tableName();
		}
		return "DROP TABLE IF EXISTS [" + tableName + "]";
	}

	/**
	 * Fill all exist properties into ContentValues
	 * 
	 * @param object
	 * @return
	 */
	public static ContentValues fillContentValuesWithObjectIfFieldExist(Object object) {
		// Puts only fields whose value is non-null and that are neither generatedId nor
		// objectType. Because primitive fields are boxed on read and are never null, they are
		// always written. Float fields have no branch here and are never put.
		ContentValues contentValues = new ContentValues();
		List<Field> fields = getClassFieldList(object.getClass());
		for (Field field : fields) {
			try {
				DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
				field.setAccessible(true);
				if (!databaseField.generatedId() && !databaseField.objectType()
						&& field.get(object) != null) {
					String columnName;
					if (TextUtils.isEmpty(databaseField.columnName())) {
						columnName = field.getName();
					} else {
						columnName = databaseField.columnName();
					}
					if (field.getType() == int.class) {
						Integer value = (Integer) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == Integer.class) {
						Integer value = (Integer) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == long.class) {
						long value = (Long) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == Long.class) {
						Long value = (Long) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == String.class) {
						String value = (String) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == boolean.class) {
						boolean value = (Boolean) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == Boolean.class) {
						Boolean value = (Boolean) field.get(object);
						contentValues.put(columnName, value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return contentValues;
	}

	/**
	 * Fill object's values into contentValues
	 * 
	 * @param object
	 * @return
	 */
	public static ContentValues fillContentValuesWithObject(Object object) {
		// Unlike the IfFieldExist variant, a null boxed value is written as a default: 0, 0L, ""
		// or false.
		ContentValues contentValues = new ContentValues();
		List<Field> fields = getClassFieldList(object.getClass());
		// When the object carries a list of persistent column names, that list limits which
		// columns are written for this one call.
		Field persitentColumnsField = JSONDeserializer.getPersitentColumnsByAllSuperClass(object
				.getClass());
		List<String> persitentColumns = null;
		if (persitentColumnsField != null) {
			try {
				persitentColumnsField.setAccessible(true);
				persitentColumns = (List<String>) persitentColumnsField.get(object);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		for (Field field : fields) {
			try {
				DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
				field.setAccessible(true);
				if (!databaseField.generatedId() && !databaseField.objectType()) {
					String columnName;
					if (TextUtils.isEmpty(databaseField.columnName())) {
						columnName = field.getName();
					} else {
						columnName = databaseField.columnName();
					}

					// A column that is not in a non-null list is skipped. For example, with the
					// list ["name"], only the name column is put.
					if (persitentColumns != null && !persitentColumns.contains(columnName)) {
						continue;
					}

					if (field.getType() == int.class) {
						int value = 0;
						if (field.get(object) != null) {
							value = (Integer) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == Integer.class) {
						Integer value = 0;
						if (field.get(object) != null) {
							value = (Integer) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == long.class) {
						long value = 0;
						if (field.get(object) != null) {
							value = (Long) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == Long.class) {
						Long value = 0L;
						if (field.get(object) != null) {
							value = (Long) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == String.class) {
						String value = "";
						if (field.get(object) != null) {
							value = (String) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == boolean.class) {
						// A primitive boolean is boxed on read, so it cannot be null and needs no
						// default.
						boolean value = (Boolean) field.get(object);
						contentValues.put(columnName, value);
					} else if (field.getType() == Boolean.class) {
						Boolean value = false;
						if (field.get(object) != null) {
							value = (Boolean) field.get(object);
						}
						contentValues.put(columnName, value);
					}

					// Float is handled in a second chain after the first one. A float field
					// matches none of the earlier types, so it is put only here.
					if (field.getType() == float.class) {
						float value = 0f;
						if (field.get(object) != null) {
							value = (Float) field.get(object);
						}
						contentValues.put(columnName, value);
					} else if (field.getType() == Float.class) {
						float value = 0f;
						if (field.get(object) != null) {
							value = (Float) field.get(object);
						}
						contentValues.put(columnName, value);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/*
		 * Remember to reset the Persistent Columns list
		 */
		if (persitentColumnsField != null && persitentColumns != null) {
			try {
				persitentColumnsField.set(object, null);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		return contentValues;
	}

	/**
	 * Fill values of cursor into the object, note, please make sure they have the same type
	 * 
	 * @param cursor
	 * @param object
	 */
	public static void fillObjectWithCursor(Cursor cursor, Object object) {
		// Reads the cursor's current row, so the caller must already have moved the cursor to a
		// row. getColumnIndex returns -1 for a column the row does not have.
		List<Field> fields = getClassFieldList(object.getClass());

		for (Field field : fields) {
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
			// set the field accessible
			field.setAccessible(true);

			// serialized field name
			String fieldname;
			if (TextUtils.isEmpty(databaseField.columnName())) {
				fieldname = field.getName();
			} else {
				fieldname = databaseField.columnName();
			}
			// Each type block ends with continue, so at most one setter runs per field. Fields of
			// any other type are left as they are.
			if (String.class.equals(field.getType())) {
				// Each read has its own try, so a missing column or a type mismatch affects only
				// that field and the rest are still filled.
				try {
					field.set(object, cursor.getString(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}

			if (float.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getFloat(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (Float.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getFloat(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}

			if (long.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getLong(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (Long.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getLong(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}

			if (int.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getInt(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}

			if (Integer.class.equals(field.getType())) {
				try {
					field.set(object, cursor.getInt(cursor.getColumnIndex(fieldname)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}

			if (boolean.class.equals(field.getType())) {
				try {
					int value = cursor.getInt(cursor.getColumnIndex(fieldname));
					// Booleans are stored as integers, so any positive value reads as true, and 0
					// or a negative value reads as false.
					field.set(object, value > 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
			if (Boolean.class.equals(field.getType())) {
				try {
					int value = cursor.getInt(cursor.getColumnIndex(fieldname));
					field.set(object, value > 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
				continue;
			}
		}
	}

	/**
	 * Writes the values in getClassFieldList order. createFromParcel reads them back in the same
	 * order, and both methods skip the same types, so the stream stays aligned.
	 */
	public static void writeObjectToParcel(Object object, android.os.Parcel dest) {
		try {
			List<Field> objTypeFieldList = getClassFieldList(object.getClass());
			for (Field field : objTypeFieldList) {
				field.setAccessible(true);
				if (field.getType() == int.class || field.getType() == Integer.class) {
					dest.writeInt((Integer) field.get(object));
				} else if (field.getType() == long.class || field.getType() == Long.class) {
					dest.writeLong((Long) field.get(object));
				} else if (field.getType() == String.class) {
					dest.writeString((String) field.get(object));
				} else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					// A boolean takes one byte, 1 for true and 0 for false. This matches the
					// readByte() != 0 test in createFromParcel.
					dest.writeByte(((Boolean) field.get(object)) ? (byte) 1 : (byte) 0);
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	public static <T extends Object> T createFromParcel(Class<T> objType, android.os.Parcel source) {
		try {
			T object;
			// Needs a no-argument constructor that newInstance can reach. If creation or a field
			// set fails, the exception is printed and the method returns null.
			object = objType.newInstance();

			List<Field> objTypeFieldList = getClassFieldList(objType);
			for (Field field : objTypeFieldList) {
				field.setAccessible(true);
				if (field.getType() == int.class || field.getType() == Integer.class) {
					// Reads the values in the exact order writeObjectToParcel wrote them for the
					// same class. Using a different class would misalign every later value.
					field.set(object, source.readInt());
				} else if (field.getType() == long.class || field.getType() == Long.class) {
					field.set(object, source.readLong());
				} else if (field.getType() == String.class) {
					field.set(object, source.readString());
				} else if (field.getType() == boolean.class || field.getType() == Boolean.class) {
					field.set(object, source.readByte() != 0);
				}
			}
			return object;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}

		return null;
	}

	// get the field list of class
	public static List<Field> getClassFieldList(Class<?>... clazz) {
		// The key is a List, and list equality compares elements, so the same class sequence
		// passed again hits the cache. [A, B] and [B, A] are cached separately.
		List<Field> fieldList = fieldCacheMap.get(Arrays.asList(clazz));
		if (fieldList == null) {
			fieldList = new ArrayList<Field>();
			for (int i = 0; i < clazz.length; i++) {
				// Builds on the cached list for each single class. A Field seen in an earlier
				// class is not added again, so inherited fields appear only once.
				List<Field> fields = getClassFieldList(clazz[i]);
				for (Field field : fields) {
					DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
					// check if this field is annotated
					if (databaseField != null) {
						if (!fieldList.contains(field)) {
							fieldList.add(field);
						}
					}
				}
			}

			// add to cache map
			fieldCacheMap.put(Arrays.asList(clazz), fieldList);
			return fieldList;
		} else {
			return fieldList;
		}
	}

	// get the field list of class
	public static List<Field> getClassFieldList(Class<?> clazz) {
		// Looks up by the Class object itself, a different key from the list keys that the varargs
		// overload uses.
		List<Field> fieldList = fieldCacheMap.get(clazz);
		if (fieldList == null) {
			// Walks from the class itself up to Object, so declared fields come before inherited
			// ones. Within one class the order is whatever getDeclaredFields returns.
			List<Class<?>> classes = getAllSuperclasses(clazz);
			fieldList = new ArrayList<Field>();
			for (Class<?> clazs : classes) {
				Field[] fields = clazs.getDeclaredFields();
				for (Field field : fields) {
					DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
					// check if this field is annotated
					if (databaseField != null) {
						if (!fieldList.contains(field)) {
							fieldList.add(field);
						}
					}
				}
			}

			// add to cache map
			fieldCacheMap.put(clazz, fieldList);
			return fieldList;
		} else {
			return fieldList;
		}
	}

	/**
	 * Get all the super classes
	 * 
	 * @param cls
	 * @return
	 */
	public static List<Class<?>> getAllSuperclasses(Class<?> cls) {
		// For class B extends A this returns [B, A, Object]. For a null argument it returns null,
		// not an empty list.
		if (cls == null) {
			return null;
		}
		List<Class<?>> classes = new ArrayList<Class<?>>();
		classes.add(cls);
		Class<?> superclass = cls.getSuperclass();
		while (superclass != null) {
			classes.add(superclass);
			superclass = superclass.getSuperclass();
		}
		return classes;
	}

	/**
	 * Find the field annotated as id or generated id
	 * 
	 * @return
	 */
	public static Field getIdColumn(Class<?> clazz) {
		// Returns the first field in list order whose id or generatedId flag is set, which puts
		// subclass fields ahead of superclass fields. Returns null when no field has either flag.
		List<Field> fields = DBUtils.getClassFieldList(clazz);
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);

			if (databaseField != null) {

				if (databaseField.id() || databaseField.generatedId()) {
					// return the id field
					return field;
				}

			}
		}
		return null;
	}

	/**
	 * Find the field name matching the given name or its serialized name
	 * 
	 * @return
	 */
	public static String getFieldNameBySerializedName(Class<?> clazz, String fieldName) {
		// find out the serialized field for parsing back
		List<Field> fields = DBUtils.getClassFieldList(clazz);
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			SerializedName serializedName = field.getAnnotation(SerializedName.class);

			// fast search
			if (field.getName().equals(fieldName)) {
				// Only fields marked with DatabaseField are searched, because the list comes from
				// getClassFieldList.
				return field.getName();
			}

			// slow search
			if (serializedName != null) {
				if (fieldName.equals(serializedName.value())) {
					return field.getName();
				}
			}
		}
		return null;
	}

	/**
	 * Find the same type of object field
	 * 
	 * @param clazz
	 * @return
	 */
	public static Field getObjectType(Class<?> clazz) {
		// Returns the first field flagged objectType, or null. Both ContentValues methods leave
		// such fields out.
		List<Field> fields = DBUtils.getClassFieldList(clazz);
		for (Iterator<Field> iterator = fields.iterator(); iterator.hasNext();) {
			Field field = iterator.next();
			DatabaseField databaseField = field.getAnnotation(DatabaseField.class);
			if (databaseField != null) {
				if (databaseField.objectType()) {
					// return the object type field
					return field;
				}
			}
		}
		return null;
	}
}
