/*
 * Represents a field reached through a base expression and writes it as SQL text for select and
 * where clauses, qualifying the column with an alias or a table id. Equality and hashing depend
 * only on the field name and the base expression.
 */
package com.caucho.persist;

import java.io.IOException;

class ExternalFieldExpr extends Expr {
  private Expr base;
  private String field;
  
  private PersistentBean bean;
  private PersistentRelation relation;

  private String tableId;
  private String baseId;
  private String sqlField;

  private String aliasId;
  private String aliasField;
  
  ExternalFieldExpr(Expr base, String field)
  {
    this.base = base;
    this.field = field;
  }

  Expr getBase()
  {
    return base;
  }

  String getField()
  {
    return field;
  }

  PersistentBean getBean()
  {
    return bean;
  }
  
  PersistentRelation getRelation()
  {
    return relation;
  }
  
  String getTableId()
  {
    return tableId;
  }

  void setTableId(String tableId)
  {
    this.tableId = tableId;
  }

  /**
   * Returns the table id qualifying the field, taken from the base
   * expression when no explicit id has been set.
   */
  String getBaseId()
  {
    // A stored id wins; otherwise an IdExpr base supplies its name and a FieldExpr base its table
    // id, and any other base gives null so the field prints unqualified.
    if (baseId != null)
      return baseId;

    if (base instanceof IdExpr)
      return ((IdExpr) base).getName();
    else if (base instanceof FieldExpr)
      return ((FieldExpr) base).getTableId();
    else
      return null;
  }
  
  /**
   * Falls back to the plain field name when no SQL column name was stored.
   */
  String getSqlField()
  {
    if (sqlField != null)
      return sqlField;
    else
      return field;
  }
  
  void evalTypes(PersistentSelect select)
    throws PersistentException
  {
  }

  PersistentBean getItemBean()
  {
    return bean;
  }

  void printSelect(Generator gen)
    throws IOException, PersistentException
  {
    // An alias id replaces both base id and field, so alias "t1" with alias field "x" prints
    // "t1.x".
    if (aliasId != null)
      gen.print(aliasId + "." + aliasField);
    else {
      String baseId = getBaseId();
      if (baseId != null) {
	gen.print(baseId);
	gen.print(".");
      }

      gen.print(field);
    }
  }
  
  void printWhere(Generator gen)
    throws IOException, PersistentException
  {
    // Same rendering as printSelect, so select and where clauses name the field identically.
    if (aliasId != null)
      gen.print(aliasId + "." + aliasField);
    else {
      String baseId = getBaseId();
      if (baseId != null) {
	gen.print(baseId);
	gen.print(".");
      }

      gen.print(field);
    }
  }
  
  public boolean equals(Object obj)
  {
    if (! (obj instanceof ExternalFieldExpr))
      return false;

    ExternalFieldExpr expr = (ExternalFieldExpr) obj;

    // Fields are compared first, then bases, matching the two parts hashCode combines.
    if (! field.equals(expr.field))
      return false;

    return base.equals(expr.base);
  }

  public int hashCode()
  {
    return 65521 * field.hashCode() + base.hashCode();
  }
  
  public String toString()
  {
    // A base printing "a" with field "b" gives "a.b".
    return base.toString() + "." + field;
  }
}
