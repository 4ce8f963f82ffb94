package com.fenvoto.di.json.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that can be used to store field configurations.
 * 
 * <p>
 * Example in the code below column names are set for the two fields.
 * </p>
 * 
 * <pre>
 * &#064;DatabaseTable(tableName = "accounts")
 * public class Account {
 * 
 * 	&#064;DatabaseField(columnName = "name")
 * 	String name;
 * 
 *  	&#064;DatabaseField(columnName = "created")
 * 	Date created;
 * 	...
 * }
 * </pre>
 * 
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseField {

	/**
	 * Constants in an annotation type are implicitly public static final. dataType() accepts any
	 * string, so these four values are suggestions and not a limit.
	 */
	String TEXT_TYPE_BLOB = "BLOB";

	String TEXT_TYPE_NVARCHAR = "NVARCHAR";

	/**
	 * This matches the text of dataType()'s default, so a field with no dataType reads back as
	 * this constant.
	 */
	String TEXT_TYPE_VARCHAR = "VARCHAR";

	String TEXT_TYPE_TEXT = "TEXT";

	/**
	 * The name of the database column this field maps to.
	 */
	String columnName() default "";

	/**
	 * The type of data this field represents. If not given, it will be populated by default to VARCHAR
	 */
	String dataType() default "VARCHAR";

	/**
	 * The default value string for the field. Empty if not given.
	 */
	String defaultValue() default "";

	/**
	 * True if this is the id field for the class and the id should automatically be assigned by the database.
	 */
	boolean generatedId() default false;

	/**
	 * True if this is the id field for the class.
	 */
	boolean id() default false;
	
	/**
	 * True if this field holds an object type.
	 */
	boolean objectType() default false;
	

	/**
	 * Storage width for the field.
	 */
	int width() default 0;
}
